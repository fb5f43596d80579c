package com.squareup.ui.market.components

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.text.TextValue

/** A text in a label [style]; callers also name the style `textStyle`. */
@Composable
fun MarketLabel(
  text: TextValue,
  modifier: Modifier = Modifier,
  style: MarketLabelStyle? = null,
  textStyle: MarketLabelStyle? = style,
) {
  val labelStyle = requireNotNull(textStyle) { "A label needs a style." }
  BasicText(text.evaluate(), modifier, style = labelStyle.toComposeTextStyle(android.R.attr.state_enabled))
}

/** A plain [text] in a label [style]; callers also name the style `textStyle`. */
@Composable
fun MarketLabel(
  text: String,
  modifier: Modifier = Modifier,
  style: MarketLabelStyle? = null,
  textStyle: MarketLabelStyle? = style,
) = MarketLabel(TextValue(text), modifier, style, textStyle)
