/*
 * Draws a pill: a short label on a filled, rounded background, all taken from one pill style.
 */
package com.squareup.ui.market.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.squareup.ui.market.core.theme.styles.MarketPillStyle
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.ui.market.layout.asComposePaddingValues

/** A short text, [content], on a rounded background. */
@Composable
fun MarketPill(content: String, modifier: Modifier = Modifier, style: MarketPillStyle) {
  // The background comes before the padding, so the fill also covers the padded area. The caller's
  // modifier stays outermost, outside the fill. The corner radius, colours and label style all
  // come from [style].
  MarketLabel(
    content,
    modifier
      .background(style.background.toComposeColor(), RoundedCornerShape(style.cornerRadius.toComposeDp()))
      .padding(style.padding.asComposePaddingValues()),
    style = style.label,
  )
}
