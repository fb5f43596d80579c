/*
 * Turns a Market accessory style into an AccessoryPainter: AccessoryPainterData picks whether
 * initials or an icon is drawn, and rememberAccessoryPainter converts the style's sizes to pixels
 * and its colours to Compose colours, remembering the painter until its inputs change.
 */
package com.squareup.compose.utilities.painters

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import com.squareup.ui.market.core.theme.styles.MarketAccessoryStyle
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.ui.market.text.toComposeTextStyle

/** What an [AccessoryPainter] draws on its background. */
sealed class AccessoryPainterData {
  /** [initials], centred on one line. */
  data class Initials(val initials: String) : AccessoryPainterData()

  /** An [icon], centred and tinted. */
  data class Icon(val icon: Painter) : AccessoryPainterData()
}

/** An [AccessoryPainter] of [data], sized and coloured by [style]. */
@Composable
fun rememberAccessoryPainter(data: AccessoryPainterData, style: MarketAccessoryStyle): AccessoryPainter {
  // Composable calls must run outside remember, so the measurer and derived values are made here
  // and passed in as keys.
  val textMeasurer = rememberTextMeasurer()
  val textStyle = style.textStyle.toComposeTextStyle(style.textColor.toComposeColor())
  val size = style.size.toComposeDp()
  val iconSize = style.iconSize.toComposeDp()
  val cornerRadius = style.cornerRadius.toComposeDp()
  val density = LocalDensity.current
  // Keying on style also covers the sizes and colours read from it; density is a key because every
  // pixel value depends on it.
  return remember(data, style, textMeasurer, textStyle, density) {
    // toPx needs the density, so 40.dp at density 2 becomes 80 px; width and height share one
    // size, making the painter square.
    with(density) {
      AccessoryPainter(
        textMeasurer = textMeasurer,
        width = size.toPx(),
        height = size.toPx(),
        data = data,
        textStyle = textStyle,
        iconColor = style.iconColor.toComposeColor(),
        iconSize = Size(iconSize.toPx(), iconSize.toPx()),
        backgroundColor = style.backgroundColor.toComposeColor(),
        cornerRadius = cornerRadius.toPx(),
      )
    }
  }
}
