package com.squareup.ui.market.core.theme.styles.overlays

// Overlay styles: built and cached by the stylesheet; no code here reads a member of them.

class MarketModalOverlayStyle

class MarketOverlayManagerStyle
