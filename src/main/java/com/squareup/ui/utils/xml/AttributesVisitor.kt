package com.squareup.ui.utils.xml

import android.content.res.TypedArray

/** One attribute of the tag being visited. */
interface AttributesVisitor {
  /** Position of the attribute in its tag. */
  val index: Int

  val name: String

  val value: String

  /** Resource id of the attribute's name, or 0. */
  val nameResource: Int
}

/** An attribute with the [TypedArray] resolved for its tag against a theme. */
interface StyledAttributesVisitor : AttributesVisitor {
  val styled: TypedArray
}
