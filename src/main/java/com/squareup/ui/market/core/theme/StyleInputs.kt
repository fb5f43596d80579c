/*
 * Data classes key styles by their fields; a data object gives a component's style a single key.
 */
package com.squareup.ui.market.core.theme

import com.squareup.ui.market.core.components.properties.Avatar
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.components.properties.ProgressMeter

// Keys of the stylesheet's keyed styles. Each is a value type, so equal inputs share one entry.

data class AvatarStyleInputs(val size: Avatar.Size, val variant: Avatar.Variant)

/**
 * The variant defaults to NORMAL, so ButtonStyleInputs(SMALL, TERTIARY) equals the key with NORMAL
 * written out.
 */
data class ButtonStyleInputs(
  val size: Button.Size,
  val rank: Button.Rank,
  val variant: Button.Variant = Button.Variant.NORMAL,
)

data class ProgressMeterInputs(val size: ProgressMeter.Size)

/**
 * A data object has one value, so every calculator lookup hits the same entry.
 */
data object CalculatorStyleInputs

data object CarouselStyleInputs

data object CoachmarkStyleInputs

data object DividerStyleInputs

data object IconButtonStyleInputs

data object RadialProgressMeterInputs

data object RowStyleInputs

data object SearchFieldStyleInputs

data object SkeletonLoaderInputs

data object TextLinkStyleInputs
