/*
 * Defines a dialog theme whose stylesheet takes every dialog style from the shared Market
 * stylesheet, which it gets through the slicing context. It also defines the header states a
 * dialog can show, and each icon state has a matching tint in IconTints.
 */
package com.squareup.marketscreen.compose

import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.MarketTheme
import com.squareup.ui.market.core.theme.SlicingContext
import com.squareup.ui.market.core.theme.Stylesheet
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelType
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary.Animations
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary.Colors
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary.Dimensions
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary.Typographies
import com.squareup.ui.model.resources.DimenModel

/** The theme that gives [MarketDialogStylesheet] to a dialog. */
val marketDialogMarketTheme = MarketTheme(MarketDialogStylesheet::class)

/** What a dialog shows above its title: nothing, or an icon. */
sealed interface HeaderState {
  data object None : HeaderState

  // Because Icon is a sealed HeaderState of its own, one is-Icon check matches any icon, and a
  // when over its three objects is exhaustive.
  sealed interface Icon : HeaderState {
    data object Success : Icon

    data object Warning : Icon

    data object Info : Icon
  }
}

/** The styles of a simple dialog, from the Market stylesheet's tokens. */
class MarketDialogStylesheet(
  override val colorTokens: Colors,
  override val dimenTokens: Dimensions,
  override val animationTokens: Animations,
  override val typographyTokens: Typographies,
  slicingContext: SlicingContext,
) : Stylesheet<Colors, Dimensions, Animations, Typographies> {
  /**
   * Looked up once, at construction; each lazy style below reads from it on first access and then
   * keeps its result.
   */
  private val marketStylesheet = slicingContext.stylesheet(MarketStylesheet::class)

  /**
   * Titles use the HEADING_20 text style and body text uses PARAGRAPH_30.
   */
  val titleLabelStyle: MarketLabelStyle by lazy { marketStylesheet.textStyles[MarketLabelType.HEADING_20] }
  val bodyLabelStyle: MarketLabelStyle by lazy { marketStylesheet.textStyles[MarketLabelType.PARAGRAPH_30] }
  val cornerRadius: DimenModel by lazy { marketStylesheet.borderRadii.radius200 }
  val dialogPadding: DimenModel by lazy { marketStylesheet.spacings.spacing300 }
  val spacer: DimenModel by lazy { marketStylesheet.spacings.spacing200 }
  val iconSize: DimenModel by lazy { marketStylesheet.spacings.spacing500 }
  val backgroundColor: MarketColor by lazy { marketStylesheet.colors.surface5 }
  /**
   * The success, warning and info icons take the success, warning and emphasis fills, one for each
   * Icon state of HeaderState.
   */
  val iconTints: IconTints by lazy {
    with(marketStylesheet.colors) { IconTints(success = successFill, warning = warningFill, info = emphasisFill) }
  }

  /** The colours of the header icons. */
  data class IconTints(val success: MarketColor, val warning: MarketColor, val info: MarketColor)
}
