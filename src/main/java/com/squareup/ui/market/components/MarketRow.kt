package com.squareup.ui.market.components

import androidx.compose.runtime.Composable
import com.squareup.ui.market.core.components.properties.Accessory
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.styles.MarketAccessoryStyle

/** A row of a list. */
object MarketRow {
  /** What a row shows before its text. */
  sealed class LeadingAccessory {
    /** Any [content] the caller draws. */
    class Custom(val content: @Composable () -> Unit) : LeadingAccessory()
  }
}

/** The style of an accessory of [size]. */
fun MarketStylesheet.accessoryStyle(size: Accessory.Size): MarketAccessoryStyle = accessoryStyle[size]
