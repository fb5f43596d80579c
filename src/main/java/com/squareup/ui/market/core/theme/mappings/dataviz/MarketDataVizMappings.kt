package com.squareup.ui.market.core.theme.mappings.dataviz

import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.styles.dataviz.GraphStyleInputs
import com.squareup.ui.market.core.theme.styles.dataviz.MarketBarGraphStyle
import com.squareup.ui.market.core.theme.styles.dataviz.MarketDataVizStyle

// Graph styles; no code here reads a member of them, so their mappings only create them.

fun MarketStylesheet.mapBarGraphStyle(inputs: GraphStyleInputs): MarketBarGraphStyle = MarketBarGraphStyle()

fun MarketStylesheet.mapDataVizStyle(): MarketDataVizStyle = MarketDataVizStyle()
