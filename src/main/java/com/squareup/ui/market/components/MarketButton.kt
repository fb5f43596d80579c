/*
 * Draws a button as a rounded, filled box around a centred label, or around a spinner arc while
 * loading; colours, padding and corner radius come from [MarketButtonStyle].
 */
package com.squareup.ui.market.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import com.squareup.ui.market.core.theme.styles.MarketButtonStyle
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor

/**
 * A button showing [label] that calls [onClick] when pressed. While [isLoading] it shows a
 * spinner in the label's place and takes no press.
 */
@Composable
fun MarketButton(
  label: String,
  modifier: Modifier = Modifier,
  isLoading: Boolean = false,
  onClick: () -> Unit,
  style: MarketButtonStyle,
) {
  // Colours are looked up for the enabled state, so a loading button keeps its normal colours.
  val enabled = android.R.attr.state_enabled
  // Clipping before the background rounds the fill and the press ripple; padding after clickable
  // keeps the padded area pressable.
  Box(
    modifier
      .clip(RoundedCornerShape(style.cornerRadius.toComposeDp()))
      .background(style.background.colorFor(enabled).toComposeColor())
      .clickable(enabled = !isLoading, role = Role.Button, onClick = onClick)
      .padding(style.padding.toComposeDp()),
    contentAlignment = Alignment.Center,
  ) {
    if (isLoading) {
      val color = style.label.colors.colorFor(enabled).toComposeColor()
      // The spinner is a square as tall as one label line, so the box keeps about a label's
      // height.
      Canvas(Modifier.size(style.label.textStyle.lineHeight.height.toComposeDp())) {
        // A three-quarter ring from the top, its stroke an eighth of the square's side.
        drawArc(color, startAngle = -90f, sweepAngle = 270f, useCenter = false, style = Stroke(size.minDimension / 8))
      }
    } else {
      MarketLabel(label, style = style.label)
    }
  }
}
