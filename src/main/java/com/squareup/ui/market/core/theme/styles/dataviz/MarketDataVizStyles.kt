package com.squareup.ui.market.core.theme.styles.dataviz

// Graph styles: built and cached by the stylesheet; no code here reads a member of them.

class MarketBarGraphStyle

class MarketDataVizStyle

class MarketGraphContainerStyle

data object GraphStyleInputs
