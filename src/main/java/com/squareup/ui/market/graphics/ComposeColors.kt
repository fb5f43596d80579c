package com.squareup.ui.market.graphics

import androidx.compose.ui.graphics.Color
import com.squareup.ui.market.core.graphics.MarketColor

/** This colour as a Compose [Color]. */
fun MarketColor.toComposeColor(): Color = Color(hex)
