package com.squareup.ui.market.ui.extensions

import android.graphics.drawable.ColorDrawable
import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.model.resources.ColorModel
import com.squareup.ui.model.resources.FixedColor
import com.squareup.ui.mosaic.core.DrawableModel

/** A drawable filled with this colour. */
fun MarketColor.toDrawableModel(): DrawableModel = DrawableModel { ColorDrawable(hex) }

/** This colour, the same everywhere. */
fun MarketColor.toFixedColorModel(): ColorModel = FixedColor(hex)
