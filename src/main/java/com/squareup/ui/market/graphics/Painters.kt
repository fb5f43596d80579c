package com.squareup.ui.market.graphics

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import com.squareup.ui.market.icons.MarketIcon

/** The painter that draws [icon]. */
@Composable
fun painter(icon: MarketIcon): Painter = painterResource(icon.drawableRes)

/** The painter that draws this icon, e.g. `MarketIcons.arrowLeft()`. */
@Composable
operator fun MarketIcon.invoke(): Painter = painter(this)
