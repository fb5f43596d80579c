package com.squareup.ui.market.core.text

import com.squareup.ui.model.resources.DimenModel

enum class MarketTextAlignment { Left, Center, Right }

/** How lines of text are broken: plainly, evenly for headings, or for paragraphs. */
enum class MarketLineBreak { SIMPLE, HEADING, PARAGRAPH }

data class MarketLineHeight(val height: DimenModel)
