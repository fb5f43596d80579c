package com.squareup.ui.market.core.graphics

/** A colour of the design system, held as an ARGB [hex] value. */
data class MarketColor(val hex: Int) {

  /** Parses `#RRGGBB` or `#AARRGGBB`; anything else throws [IllegalArgumentException]. */
  constructor(hex: String) : this(parse(hex))

  companion object {
    val TRANSPARENT = MarketColor(0)
    val BLACK = MarketColor(0xFF000000.toInt())
    val WHITE = MarketColor(0xFFFFFFFF.toInt())

    private fun parse(hex: String): Int {
      require(hex.startsWith("#") && (hex.length == 7 || hex.length == 9)) { "Not a colour: $hex" }
      val value = hex.substring(1).toLong(16).toInt()
      return if (hex.length == 7) value or 0xFF000000.toInt() else value
    }
  }
}
