package com.squareup.ui.model.resources

import android.content.Context
import android.util.TypedValue

/**
 * A dimension the design system hands to views and composables, resolved against the display's
 * density (and, for [FixedDimen.Unit.SP], its font scale) where it is drawn.
 */
interface DimenModel {
  /** This dimension in whole pixels on [context]'s display, rounded down, as an offset. */
  fun toOffset(context: Context): Int = toPx(context).toInt()
}

/** A fixed [value] in density-independent ([Unit.DP]) or scale-independent ([Unit.SP]) pixels. */
data class FixedDimen(
  val value: Float,
  val unit: Unit = Unit.DP,
) : DimenModel {
  enum class Unit { DP, SP }
}

/** This many density-independent pixels. */
val Int.mdp: FixedDimen get() = FixedDimen(toFloat(), FixedDimen.Unit.DP)

/** This many scale-independent pixels, for text. */
val Int.msp: FixedDimen get() = FixedDimen(toFloat(), FixedDimen.Unit.SP)

/** This dimension in pixels on [context]'s display. */
fun DimenModel.toPx(context: Context): Float = when (this) {
  is FixedDimen -> TypedValue.applyDimension(
    if (unit == FixedDimen.Unit.SP) TypedValue.COMPLEX_UNIT_SP else TypedValue.COMPLEX_UNIT_DIP,
    value,
    context.resources.displayMetrics,
  )
  else -> throw IllegalArgumentException("Not a dimension Android views can size: $this")
}
