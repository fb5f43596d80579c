package com.squareup.ui.market.core.theme.styles

import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.text.MarketTextAlignment

/** How a label draws its text: the [textStyle], in [colors] picked by the label's state. */
data class MarketLabelStyle(
  val textStyle: MarketTextStyle,
  val colors: MarketStateColors,
) {
  fun copy(typography: MarketTextStyle): MarketLabelStyle = copy(textStyle = typography)
}

/**
 * A [MarketLabelStyle] from the other names callers give its parts: the text style as
 * `textStyle` or `typography`, the colours as `textColor` or `color`, and an alignment
 * (`textAlignment` or `alignment`) that replaces the text style's own.
 */
fun MarketLabelStyle(
  textStyle: MarketTextStyle? = null,
  textColor: MarketStateColors? = null,
  textAlignment: MarketTextAlignment? = null,
  typography: MarketTextStyle? = textStyle,
  color: MarketStateColors? = textColor,
  alignment: MarketTextAlignment? = textAlignment,
): MarketLabelStyle {
  val style = requireNotNull(typography) { "A label needs a text style." }
  return MarketLabelStyle(
    textStyle = if (alignment == null) style else style.copy(alignment = alignment),
    colors = requireNotNull(color) { "A label needs colours." },
  )
}

/** The label types of the Market type ramp, one per step of MarketStylesheet.Typography. */
enum class MarketLabelType {
  DISPLAY_20,
  DISPLAY_10,
  HEADING_5,
  HEADING_10,
  HEADING_20,
  HEADING_30,
  PARAGRAPH_10,
  PARAGRAPH_20,
  PARAGRAPH_30,
  MEDIUM_10,
  MEDIUM_20,
  MEDIUM_30,
  SEMIBOLD_10,
  SEMIBOLD_20,
  SEMIBOLD_30,
}
