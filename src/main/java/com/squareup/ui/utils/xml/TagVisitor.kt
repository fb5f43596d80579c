package com.squareup.ui.utils.xml

import android.content.res.Resources
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.Xml
import org.xmlpull.v1.XmlPullParser

/**
 * Generator and recycler for [AttributeSet] and [TypedArray]
 * dance, from a live tag within an open [XmlPullParser].
 */
class TagVisitor(
  val parser: XmlPullParser,
  val attrs: AttributeSet
) {

  /** Delegate for interacting with the attributes of a tag. */
  private val attributeVisitor = object : StyledAttributesVisitor {

    // One shared visitor is reused for every attribute, so it is valid only during the block call
    // that received it.
    override var index = 0

    override val name: String get() = parser.getAttributeName(index)

    override val value: String get() = parser.getAttributeValue(index)

    override val nameResource get() = attrs.getAttributeNameResource(index)

    /** Pointer to the cluster of attributes for our tag. */
    var maybeStyled: TypedArray? = null

    // Only set inside visitStyledAttributes; reading it anywhere else throws a
    // NullPointerException.
    override val styled: TypedArray
      get() = maybeStyled!!
  }

  /** Cached generated [AttributeSet]. */
  private var attributeSet: AttributeSet? = null

  /** Name of the XML tag. */
  val name: String get() = parser.name

  /**
   * Visits each attribute.
   */
  fun visitAttributes(block: (attr: AttributesVisitor) ->  Unit) {
    for (i in 0 until parser.attributeCount) {
      attributeVisitor.index = i
      block(attributeVisitor)
    }
  }

  /**
   * Uses the XML to prepare a [TypedArray]. Checks the Theme for any attrs that
   * aren't set, and honors defStyle rules for fallback, and ensures values of the correct type.
   */
  fun <R> withStyledAttributes(
    theme: Resources.Theme,
    attrs: IntArray,
    defStyleAttr: Int,
    defStyleRes: Int,
    block: (attrs: TypedArray) -> R
  ): R {
    // The wrapper reads whatever tag the parser is on, so one cached instance serves every tag
    // this visitor reaches.
    val set = attributeSet ?: Xml.asAttributeSet(parser).also { attributeSet = it }
    val array = theme.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes)
    try {
      return block(array)
    } finally {
      // Recycled even if the block throws, so the array must not be kept or used after the block
      // returns.
      array.recycle()
    }
  }

  fun visitStyledAttributes(
    theme: Resources.Theme,
    attrs: IntArray,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
    block: (attr: StyledAttributesVisitor) ->  Unit
  ) {
    withStyledAttributes(theme, attrs, defStyleAttr, defStyleRes) { typedArray ->
      attributeVisitor.maybeStyled = typedArray
      for (i in 0 until parser.attributeCount) {
        attributeVisitor.index = i
        block(attributeVisitor)
      }
      attributeVisitor.maybeStyled = null
    }
  }

  /**
   * Will fail quietly if there are no children with this name.
   */
  fun visitChildren(tagName: String, block: (TagVisitor) -> Unit) {
    visitChildren {
      if (parser.name == tagName) block(it)
    }
  }

  /**
   * Will fail quietly if there are no children at all.
   */
  fun visitChildren(block: (TagVisitor) -> Unit) {
    if (parser.nextChildTag()) {
      do {
        // The same visitor is passed each time; the parser has moved on, so name and attributes
        // describe the current child.
        block(this)
      } while (parser.nextSiblingTag())
    }
  }

  /**
   * Blows up if we are not on a [XmlPullParser.START_DOCUMENT] event.
   */
  fun <R> visitRoot(block: TagVisitor.() -> R): R {
    // The first event read must be the document start, so this works only once, on an unread
    // parser.
    if (parser.next() != XmlPullParser.START_DOCUMENT) {
      throw IllegalStateException("Not at beginning of visitRoot")
    }
    if (!parser.nextChildTag()) {
      throw IllegalStateException("No root element found")
    }
    return block(this)
  }

  fun <R> visitRoot(rootTagName: String, block: TagVisitor.() -> R) {
    visitRoot<Unit> {
      // A different root name throws IllegalArgumentException before the block runs.
      require(parser.name == rootTagName) {
        "Root differs: ${parser.name} != $rootTagName"
      }
      block(this)
    }
  }
}
