/*
 * Maps component properties to their styles by indexing the keyed style tables of a
 * MarketStylesheet. Each lookup builds a key from its arguments and returns what the table holds
 * for that key. The row lookup is the one exception: it copies the stored row style instead of
 * returning it as stored.
 */
package com.squareup.ui.market.components

import com.squareup.ui.market.core.components.properties.Accessory
import com.squareup.ui.market.core.components.properties.Banner
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.components.properties.InlineSectionHeader
import com.squareup.ui.market.core.components.properties.Numpad
import com.squareup.ui.market.core.theme.ButtonStyleInputs
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.RowStyleInputs
import com.squareup.ui.market.core.theme.mappings.InlineSectionHeaderInputs
import com.squareup.ui.market.core.theme.styles.MarketAccessoryStyle
import com.squareup.ui.market.core.theme.styles.MarketBannerStyle
import com.squareup.ui.market.core.theme.styles.MarketButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketDividerStyle
import com.squareup.ui.market.core.theme.styles.MarketInlineSectionHeaderStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelType
import com.squareup.ui.market.core.theme.styles.MarketNumpadStyle
import com.squareup.ui.market.core.theme.styles.MarketRowStyle

// A component's style for its properties, read from the stylesheet's keyed styles.

fun MarketStylesheet.accessoryStyle(size: Accessory.Size): MarketAccessoryStyle = accessoryStyle[size]

/**
 * The rank defaults to primary. The key is built from size and rank only, with no variant, unlike
 * the three-argument lookup below.
 */
fun MarketStylesheet.buttonStyle(size: Button.Size, rank: Button.Rank = Button.Rank.PRIMARY): MarketButtonStyle =
  buttonStyles[ButtonStyleInputs(size, rank)]

/**
 * This one takes the stylesheet as an argument rather than as a receiver. It also puts [variant]
 * into the key, and has no default for rank.
 */
fun buttonStyle(
  context: MarketStylesheet,
  size: Button.Size,
  rank: Button.Rank,
  variant: Button.Variant,
): MarketButtonStyle = context.buttonStyles[ButtonStyleInputs(size, rank, variant)]

/**
 * The key is the pair of layout and size, in that order.
 */
fun MarketStylesheet.numpadStyle(layout: Numpad.Layout, size: Numpad.Size): MarketNumpadStyle =
  numpadStyle[layout to size]

/** The row style, with [dividerStyle] between rows (none when null). */
fun MarketStylesheet.rowStyle(
  dividerStyle: MarketDividerStyle? = rowStyle[RowStyleInputs].dividerStyle,
): MarketRowStyle = rowStyle[RowStyleInputs].copy(dividerStyle = dividerStyle)

/**
 * Banner styles are keyed directly by banner type, with no wrapping inputs object.
 */
fun MarketStylesheet.bannerStyle(type: Banner.Type): MarketBannerStyle = bannerStyle[type]

/**
 * Label styles live in the stylesheet's textStyles table, keyed by label type.
 */
fun MarketStylesheet.labelStyle(type: MarketLabelType): MarketLabelStyle = textStyles[type]

/**
 * Both flags go into the key and neither has a default, so a caller must choose whether a divider
 * is shown.
 */
fun MarketStylesheet.inlineSectionHeaderStyle(
  hasDivider: Boolean,
  variant: InlineSectionHeader.Variant,
): MarketInlineSectionHeaderStyle = inlineSectionHeaderStyles[InlineSectionHeaderInputs(hasDivider, variant)]
