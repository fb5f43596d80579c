package com.squareup.ui.market.animation

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import com.squareup.ui.market.core.animation.MarketSpring

/** This spring as a Compose animation of a Float. */
fun MarketSpring.toSpringFloatSpec(): SpringSpec<Float> = spring(dampingRatio, stiffness)
