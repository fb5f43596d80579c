package com.squareup.ui.market.components

import androidx.compose.runtime.Composable

/** A row of a list. */
object MarketRow {
  /** What a row shows before its text. */
  sealed class LeadingAccessory {
    /** Any [content] the caller draws. */
    class Custom(val content: @Composable () -> Unit) : LeadingAccessory()
  }
}
