package com.squareup.ui.market.core.theme.styles

import com.squareup.ui.market.core.text.MarketLineBreak
import com.squareup.ui.market.core.text.MarketLineHeight
import com.squareup.ui.market.core.text.MarketTextAlignment
import com.squareup.ui.market.core.text.font.MarketFontFamily
import com.squareup.ui.market.core.text.font.MarketFontSize
import com.squareup.ui.market.core.text.font.MarketFontWeight

/** Font, size, weight, line height and layout of a run of text; no [alignment] means the start. */
data class MarketTextStyle(
  val fontFamily: MarketFontFamily,
  val fontSize: MarketFontSize,
  val fontWeight: MarketFontWeight,
  val lineHeight: MarketLineHeight,
  val alignment: MarketTextAlignment? = null,
  val lineBreak: MarketLineBreak = MarketLineBreak.PARAGRAPH,
) {
  // Callers also name the weight `weight` and the alignment `textAlignment`; these copies take
  // those names and land in the same fields.
  fun copy(weight: MarketFontWeight, alignment: MarketTextAlignment? = this.alignment): MarketTextStyle =
    copy(fontWeight = weight, alignment = alignment)

  fun copy(
    textAlignment: MarketTextAlignment?,
    fontWeight: MarketFontWeight = this.fontWeight,
    lineBreak: MarketLineBreak = this.lineBreak,
  ): MarketTextStyle = copy(fontWeight = fontWeight, alignment = textAlignment, lineBreak = lineBreak)
}
