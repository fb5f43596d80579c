package com.squareup.ui.market.core.text.font

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.squareup.ui.model.resources.DimenModel

/** A named design-system font family and the Compose [fontFamily] that draws it. */
data class MarketFontFamily(
  val name: String,
  val fontFamily: FontFamily = FontFamily.SansSerif,
)

data class MarketFontWeight(val fontWeight: FontWeight)

data class MarketFontSize(val size: DimenModel)

val squareSansDisplayMarketFontFamily: MarketFontFamily = MarketFontFamily("Square Sans Display")
