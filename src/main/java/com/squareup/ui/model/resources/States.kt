package com.squareup.ui.model.resources

/** View states of the design system that Android's `android.R.attr.state_*` set lacks. */
object States {
  /** Set while a field shows an error; negate it (`-ERROR`) to match its absence. */
  const val ERROR: Int = 0x7e000001
}
