/*
 * Draws a Market icon from its drawable resource, tinted in a single colour taken from a set of
 * state colours.
 */
package com.squareup.ui.market.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.ui.market.icons.MarketIcon

/** An [icon] tinted in the colour of [iconTints] for an enabled icon; [contentDescription] is read out. */
@Composable
fun MarketIcon(
  icon: MarketIcon,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  iconTints: MarketStateColors,
) {
  // The tint is always the colour [iconTints] give for the enabled state alone, so the icon keeps
  // one colour whatever the state. Size, clicks and layout all come from the caller's modifier.
  Image(
    painter = painterResource(icon.drawableRes),
    contentDescription = contentDescription,
    modifier = modifier,
    colorFilter = ColorFilter.tint(iconTints.colorFor(android.R.attr.state_enabled).toComposeColor()),
  )
}
