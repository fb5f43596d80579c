package com.squareup.ui.market.core.theme.mappings.overlays

import com.squareup.ui.market.core.animation.MarketSpring
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayLayoutStyle
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayStyle
import com.squareup.ui.market.core.theme.styles.overlays.MarketOverlayManagerStyle
import com.squareup.ui.model.resources.DimenModel
import com.squareup.ui.model.resources.FixedDimen
import com.squareup.ui.model.resources.mdp

// Overlay window styles, from the stylesheet's colours, spacings, radii and animation speeds. Widths
// are whole numbers of the spacing unit.

fun mapMarketOverlayManagerStyle(stylesheet: MarketStylesheet): MarketOverlayManagerStyle = MarketOverlayManagerStyle()

/** A partial modal rises from the bottom edge; on a regular screen it is a card of 75 units. */
fun mapPartialModalOverlayStyle(stylesheet: MarketStylesheet, input: PartialModalOverlayInput): MarketModalOverlayStyle =
  stylesheet.overlayStyle(
    compact = stylesheet.overlayLayout(stylesheet.borderRadii.radius200, NONE, width = null),
    regular = stylesheet.overlayLayout(stylesheet.borderRadii.radius200, stylesheet.spacings.spacing300, stylesheet.units(75)),
  )

/** A full modal fills a compact screen, and is a card with a margin on a regular one. */
fun mapFullModalOverlayStyle(stylesheet: MarketStylesheet): MarketModalOverlayStyle =
  stylesheet.overlayStyle(
    compact = stylesheet.overlayLayout(stylesheet.borderRadii.radiusNone, NONE, width = null),
    regular = stylesheet.overlayLayout(stylesheet.borderRadii.radius200, stylesheet.spacings.spacing400, width = null),
  )

/** A dialog is a card of 60 units at the centre, narrower where the screen is. */
fun mapDialogModalOverlayStyle(stylesheet: MarketStylesheet): MarketModalOverlayStyle =
  stylesheet.overlayLayout(stylesheet.borderRadii.radius200, stylesheet.spacings.spacing300, stylesheet.units(60))
    .let { stylesheet.overlayStyle(it, it) }

/** A blade comes in from the end edge: the whole width of a compact screen, 50 units of a regular one. */
fun mapBladeOverlayStyle(stylesheet: MarketStylesheet): MarketModalOverlayStyle =
  stylesheet.overlayStyle(
    compact = stylesheet.overlayLayout(stylesheet.borderRadii.radiusNone, NONE, width = null),
    regular = stylesheet.overlayLayout(stylesheet.borderRadii.radiusNone, NONE, stylesheet.units(50)),
  )

fun mapAnchoredOverlayStyle(stylesheet: MarketStylesheet): MarketModalOverlayStyle = mapDialogModalOverlayStyle(stylesheet)

/** A glass overlay is a full modal whose window lets what lies under it show through its tint. */
fun mapGlassOverlayStyle(stylesheet: MarketStylesheet): MarketModalOverlayStyle =
  stylesheet.fullModalComposeOverlayStyle.run {
    copy(compact = compact.copy(backgroundColor = stylesheet.colors.fill50), regular = regular.copy(backgroundColor = stylesheet.colors.fill50))
  }

data object PartialModalOverlayInput

private val NONE: DimenModel = 0.mdp

/** A regular layout from 75 spacing units (600 dp with the stock unit) wide. */
private fun MarketStylesheet.overlayStyle(compact: MarketModalOverlayLayoutStyle, regular: MarketModalOverlayLayoutStyle) =
  MarketModalOverlayStyle(compact, regular, regularMinWidth = units(75))

/** Over a scrim of the fill20 ink, on the surface5 colour; in at the moderate enter speed, out at the fast exit speed. */
private fun MarketStylesheet.overlayLayout(cornerRadius: DimenModel, margin: DimenModel, width: DimenModel?) =
  MarketModalOverlayLayoutStyle(
    scrimColor = colors.fill20,
    backgroundColor = colors.surface5,
    cornerRadius = cornerRadius,
    margin = margin,
    width = width,
    animation = MarketModalOverlayLayoutStyle.Animation(
      enterAnimation = MarketSpring.settlingIn(animations.enter.speedModerate),
      exitAnimation = MarketSpring.settlingIn(animations.exit.speedFast),
    ),
  )

private fun MarketStylesheet.units(count: Int): DimenModel = FixedDimen(dimenTokens.spacingUnit * count.toFloat())
