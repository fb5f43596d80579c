package com.squareup.ui.market.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.squareup.ui.market.core.theme.styles.MarketTextStyle
import com.squareup.ui.market.dimension.toComposeSp

/** This text style, in [color], as a Compose [TextStyle]. */
@Composable
fun MarketTextStyle.toComposeTextStyle(color: Color): TextStyle = TextStyle(
  color = color,
  fontSize = fontSize.size.toComposeSp(),
  fontWeight = fontWeight.fontWeight,
  fontFamily = fontFamily.fontFamily,
  lineHeight = lineHeight.height.toComposeSp(),
)
