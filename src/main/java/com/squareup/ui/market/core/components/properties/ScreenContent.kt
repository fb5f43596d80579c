/*
 * Content widths keying both header container and screen content styles.
 */
package com.squareup.ui.market.core.components.properties

object ScreenContent {
  enum class ContentWidth { NARROW, WIDE }
}
