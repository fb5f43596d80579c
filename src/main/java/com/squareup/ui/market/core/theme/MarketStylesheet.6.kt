package com.squareup.ui.market.core.theme

import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.model.resources.DimenModel

/**
 * Binds the generic Stylesheet to the Market design tokens. Its four type arguments are the color,
 * dimension, animation and typography groups from MarketStyleDictionary, so any token source used
 * with this stylesheet must supply exactly those types. The nested BorderRadii and Colors are data
 * classes, so equality and copy() are generated over every constructor field. A variant theme can
 * therefore change a single radius or color with copy() and leave the rest as they are.
 */
public class MarketStylesheet : Stylesheet<
  MarketStyleDictionary.Colors,
  MarketStyleDictionary.Dimensions,
  MarketStyleDictionary.Animations,
  MarketStyleDictionary.Typographies
  > {

  /**
   * Holds the theme-level corner radii.
   */
  public data class BorderRadii(
    val radiusNone: DimenModel,
    val radius33: DimenModel,
    val radius66: DimenModel,
    val radius100: DimenModel,
    val radius200: DimenModel,
    val radius266: DimenModel,
    val radius400: DimenModel,
    val radius533: DimenModel,
    val radiusCircle: DimenModel,
  )

  /**
   * Holds the theme-level colors.
   */
  data class Colors(
    val extended: ExtendedColors,
    // region Text
    val text10: MarketColor,
    val text20: MarketColor,
    val text30: MarketColor,
    val textInverse: MarketColor,
    // endregion
    // region Fill
    val fill10: MarketColor,
    val fill20: MarketColor,
    val fill30: MarketColor,
    val fill40: MarketColor,
    val fill50: MarketColor,
    val fillInverse: MarketColor,
    // endregion
    // region Divider
    val divider10: MarketColor,
    val divider20: MarketColor,
    // endregion
    // region Surface
    val surface5: MarketColor,
    val surface10: MarketColor,
    val surface20: MarketColor,
    val surface30: MarketColor,
    val surfaceInverse: MarketColor,
    // endregion
    // region Black and white
    val textBlack: MarketColor,
    val fillBlack: MarketColor,
    val textWhite: MarketColor,
    val fillWhite: MarketColor,
    // endregion
    // region Emphasis
    val emphasisText: MarketColor,
    val emphasisFill: MarketColor,
    val emphasis10: MarketColor,
    val emphasis20: MarketColor,
    val emphasis30: MarketColor,
    val emphasis40: MarketColor,
    // endregion
    // region Success
    val successText: MarketColor,
    val successFill: MarketColor,
    val success10: MarketColor,
    val success20: MarketColor,
    val success30: MarketColor,
    val success40: MarketColor,
    // endregion
    // region Warning
    val warningText: MarketColor,
    val warningFill: MarketColor,
    val warning10: MarketColor,
    val warning20: MarketColor,
    val warning30: MarketColor,
    val warning40: MarketColor,
    // endregion
    // region Critical
    val criticalText: MarketColor,
    val criticalFill: MarketColor,
    val critical10: MarketColor,
    val critical20: MarketColor,
    val critical30: MarketColor,
    val critical40: MarketColor,
  // endregion
  )
}
