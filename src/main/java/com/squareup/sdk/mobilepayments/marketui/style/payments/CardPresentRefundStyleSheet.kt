/*
 * Builds the styles for a card-present refund screen by combining spacing, color and typography
 * tokens from a Market stylesheet with a few fixed dp sizes. Each property is a lazy value, so its
 * tokens are read and its objects built only on first access, and then reused. The public
 * statusBodyStyle collects the private status values into a StatusBodyStyles, which nests a
 * StatusIconStyles, so callers can take the whole status layout as one object alongside
 * screenPadding and spacerHeight.
 */
package com.squareup.sdk.mobilepayments.marketui.style.payments

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.text.MarketTextAlignment
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.SlicingContext
import com.squareup.ui.market.core.theme.Stylesheet
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.model.resources.DimenModel
import com.squareup.ui.model.resources.FourDimenModel
import com.squareup.ui.model.resources.mdp

internal class CardPresentRefundStyleSheet(
  override val colorTokens: MarketStyleDictionary.Colors,
  override val dimenTokens: MarketStyleDictionary.Dimensions,
  override val animationTokens: MarketStyleDictionary.Animations,
  override val typographyTokens: MarketStyleDictionary.Typographies,
  slicingContext: SlicingContext
) : Stylesheet<
  MarketStyleDictionary.Colors,
  MarketStyleDictionary.Dimensions,
  MarketStyleDictionary.Animations,
  MarketStyleDictionary.Typographies
  > {

  // Taken eagerly at construction, not lazily, so the slicing context must already be able to
  // supply a MarketStylesheet; every lazy value below reads its tokens from this one instance.
  private val marketStylesheet = slicingContext.stylesheet<MarketStylesheet>()

  val screenPadding: FourDimenModel by lazy {
    // Pairs the theme's spacing400 token with a fixed 20 mdp; which sides each value covers is
    // decided by FourDimenModel.of.
    FourDimenModel.of(
      marketStylesheet.spacings.spacing400,
      20.mdp
    )
  }

  val spacerHeight: Dp by lazy { 56.dp }

  // The first read of this property forces every private lazy value it references, so all status
  // tokens resolve together at that point.
  val statusBodyStyle: StatusBodyStyles by lazy {
    StatusBodyStyles(
      statusBodyPadding = statusBodyPadding,
      statusBodyVerticalSpacing = statusBodyVerticalSpacing,
      maxStatusBodyWidth = maxStatusBodyWidth,
      statusBodyTextSpacing = statusBodyTextSpacing,
      statusIconStyles = statusIconStyles,
      statusTitleStyle = statusTitleStyle,
      statusSubtitleStyle = statusSubtitleStyle
    )
  }

  private val maxStatusBodyWidth: Dp by lazy { 600.dp }

  // Only the second dimension is set; the first keeps its default.
  private val statusBodyPadding: FourDimenModel by lazy {
    FourDimenModel.of(vertical = marketStylesheet.spacings.spacing400)
  }

  private val statusBodyVerticalSpacing: DimenModel by lazy {
    marketStylesheet.spacings.spacing200
  }

  private val statusBodyTextSpacing: DimenModel by lazy {
    marketStylesheet.spacings.spacing100
  }

  // The tap-or-insert tint is stored under readerIsReadyTint, so the names here and in
  // StatusIconStyles differ for the same value.
  private val statusIconStyles: StatusIconStyles by lazy {
    StatusIconStyles(
      statusIconSize = statusIconSize,
      statusIconPadding = statusIconPadding,
      readerIsReadyTint = tapOrInsertStatusTint,
      connectReaderTint = connectReaderStatusTint
    )
  }

  private val statusIconSize: Dp by lazy { 64.dp }

  private val statusIconPadding: Dp by lazy { 1.dp }

  private val tapOrInsertStatusTint: MarketStateColors by lazy {
    MarketStateColors(marketStylesheet.colors.fillBlack)
  }

  // Uses the critical fill color, so this state's icon stands out from the black icon of the ready
  // state.
  private val connectReaderStatusTint: MarketStateColors by lazy {
    MarketStateColors(marketStylesheet.colors.criticalFill)
  }

  // Title and subtitle are both centered; they differ only in typography (display10 vs
  // paragraph30) and text color (text10 vs text20).
  private val statusTitleStyle: MarketLabelStyle by lazy {
    MarketLabelStyle(
      typography = marketStylesheet.typographies.display10,
      color = MarketStateColors(marketStylesheet.colors.text10),
      alignment = MarketTextAlignment.Center
    )
  }

  private val statusSubtitleStyle: MarketLabelStyle by lazy {
    MarketLabelStyle(
      typography = marketStylesheet.typographies.paragraph30,
      color = MarketStateColors(marketStylesheet.colors.text20),
      alignment = MarketTextAlignment.Center
    )
  }

  /**
   * The status body styles
   */
  data class StatusBodyStyles(
    val statusBodyPadding: FourDimenModel,
    val statusBodyVerticalSpacing: DimenModel,
    val maxStatusBodyWidth: Dp,
    val statusBodyTextSpacing: DimenModel,
    val statusIconStyles: StatusIconStyles,
    val statusTitleStyle: MarketLabelStyle,
    val statusSubtitleStyle: MarketLabelStyle
  )

  // Held only through StatusBodyStyles.statusIconStyles, and built from the icon size, the icon
  // padding and the two state tints defined above.
  data class StatusIconStyles(
    val statusIconSize: Dp,
    val statusIconPadding: Dp,
    val readerIsReadyTint: MarketStateColors,
    val connectReaderTint: MarketStateColors
  )
}
