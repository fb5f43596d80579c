package com.squareup.ui.market.icons

import androidx.annotation.DrawableRes

/** An icon of the design system: the drawable resource that draws it, in Views or in Compose. */
data class MarketIcon(@DrawableRes val drawableRes: Int)
