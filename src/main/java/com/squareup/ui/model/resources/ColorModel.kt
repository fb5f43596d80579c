package com.squareup.ui.model.resources

import android.content.Context
import androidx.annotation.ColorInt

/** A colour the design system hands to views and drawables, resolved where it is drawn. */
interface ColorModel {
  @ColorInt fun toColorInt(context: Context): Int
}

/** An ARGB [color] that is the same everywhere. */
data class FixedColor(@ColorInt val color: Int) : ColorModel {
  override fun toColorInt(context: Context): Int = color
}
