package com.squareup.ui.market.designtokens.market

/** Width class of the window the design system lays out in. */
enum class MarketHorizontalSizeClass { COMPACT, REGULAR }

/** Height class of the window the design system lays out in. */
enum class MarketVerticalSizeClass { COMPACT, REGULAR }
