package com.squareup.ui.market.core.components.toasts

object Toast {
  /** What a toast shows of a task's progress. */
  sealed interface Progress {
    /** Progress without a known end: an animated strip. */
    data object Indeterminate : Progress

    /** A known share of the task done: a bar filled to [fraction]. */
    data class Determinate(val fraction: Fraction) : Progress
  }

  /** A share of a whole, from 0 to 1. */
  @JvmInline value class Fraction(val value: Float)
}
