package com.squareup.ui.market.core.theme.mappings.overlays

import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayStyle
import com.squareup.ui.market.core.theme.styles.overlays.MarketOverlayManagerStyle

// Overlay styles; no code here reads a member of them, so their mappings only create them.

fun mapMarketOverlayManagerStyle(stylesheet: MarketStylesheet): MarketOverlayManagerStyle = MarketOverlayManagerStyle()

fun mapPartialModalOverlayStyle(stylesheet: MarketStylesheet, input: PartialModalOverlayInput): MarketModalOverlayStyle = MarketModalOverlayStyle()

fun mapFullModalOverlayStyle(stylesheet: MarketStylesheet): MarketModalOverlayStyle = MarketModalOverlayStyle()

fun mapDialogModalOverlayStyle(stylesheet: MarketStylesheet): MarketModalOverlayStyle = MarketModalOverlayStyle()

fun mapBladeOverlayStyle(stylesheet: MarketStylesheet): MarketModalOverlayStyle = MarketModalOverlayStyle()

fun mapAnchoredOverlayStyle(stylesheet: MarketStylesheet): MarketModalOverlayStyle = MarketModalOverlayStyle()

data object PartialModalOverlayInput
