/*
 * Holds one MarketIcon per drawable resource; MarketIcon is a data class, so two icons on the same
 * resource are equal, and painter() or invoke() turns an icon into a Compose painter.
 */
package com.squareup.ui.market.icons

import com.squareup.sdk.mobilepayments.builder.R

/** The design system's icons. */
object MarketIcons {
  /**
   * Created once when MarketIcons is first accessed; each val holds a single shared instance.
   */
  val arrowLeft = MarketIcon(R.drawable.market_icon_arrow_left)
  val close = MarketIcon(R.drawable.market_icon_close)
  val checkmarkCircle = MarketIcon(R.drawable.market_icon_checkmark_circle)
  val exclamationCircle = MarketIcon(R.drawable.market_icon_exclamation_circle)
  val exclamationTriangle = MarketIcon(R.drawable.market_icon_exclamation_triangle)
  val iCircle = MarketIcon(R.drawable.market_icon_i_circle)
  val lightningBolt = MarketIcon(R.drawable.market_icon_lightning_bolt)
  val signDollar = MarketIcon(R.drawable.market_icon_sign_dollar)
  val signEur = MarketIcon(R.drawable.market_icon_sign_eur)
  val signGbp = MarketIcon(R.drawable.market_icon_sign_gbp)
  val signJpy = MarketIcon(R.drawable.market_icon_sign_jpy)
}
