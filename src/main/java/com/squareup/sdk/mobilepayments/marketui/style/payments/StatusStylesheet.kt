/*
 * Builds the styles for a payment status screen from the shared Market stylesheet, which it looks
 * up once from the slicing context. Every style is a lazy property, so each value is computed on
 * its first read and then cached. Reading one style reads only the styles and Market tokens it
 * depends on. StatusBodyStyles gathers the body spacings, text styles, glyph tints and cancel
 * button into one object. The header padding, title style and header style can also be read on
 * their own.
 */
package com.squareup.sdk.mobilepayments.marketui.style.payments

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.squareup.ui.market.components.buttonStyle
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.text.MarketLineBreak
import com.squareup.ui.market.core.text.MarketTextAlignment
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.SlicingContext
import com.squareup.ui.market.core.theme.Stylesheet
import com.squareup.ui.market.core.theme.styles.MarketButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelType
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.model.resources.DimenModel
import com.squareup.ui.model.resources.FourDimenModel

class StatusStylesheet(
  override val colorTokens: MarketStyleDictionary.Colors,
  override val dimenTokens: MarketStyleDictionary.Dimensions,
  override val animationTokens: MarketStyleDictionary.Animations,
  override val typographyTokens: MarketStyleDictionary.Typographies,
  slicingContext: SlicingContext,
) : Stylesheet<MarketStyleDictionary.Colors,
  MarketStyleDictionary.Dimensions,
  MarketStyleDictionary.Animations,
  MarketStyleDictionary.Typographies> {

  /**
   * This lookup runs at construction, before any lazy style below, and every style reads its
   * tokens through this field.
   */
  private val marketStylesheet = slicingContext.stylesheet(MarketStylesheet::class)

  val statusHeaderPadding: FourDimenModel by lazy {
    FourDimenModel.of(
      marketStylesheet.spacings.spacing200,
      marketStylesheet.spacings.spacing200,
    )
  }

  // region Status Body
  data class StatusBodyStyles(
    val statusBodyVerticalSpacing: DimenModel,
    val statusTitleStyle: MarketLabelStyle,
    val statusSubtitleStyle: MarketLabelStyle,
    val statusCenterTextPadding: FourDimenModel,
    val statusCenterTextVerticalSpacing: DimenModel,
    val statusGlyphStyles: StatusGlyphStyles,
    val cancelButtonStyles: CancelButtonStyles,
    val statusHeaderStyle: MarketLabelStyle,
  )

  /**
   * Pairs the cancel button's look with the padding around it.
   */
  data class CancelButtonStyles(
    val cancelButtonStyle: MarketButtonStyle,
    val cancelButtonPadding: FourDimenModel,
  )

  /**
   * Holds the icon size, one tint per outcome (success, retry and critical), and a button style
   * for the cancel action.
   */
  data class StatusGlyphStyles(
    val statusIconSize: Dp,
    val statusIconSuccessTint: MarketStateColors,
    val statusIconRetryTint: MarketStateColors,
    val statusIconCriticalTint: MarketStateColors,
    val cancelButtonStyle: MarketButtonStyle,
  )

  /** Building this forces every style below, including statusHeaderStyle. */
  val statusBodyStyles: StatusBodyStyles by lazy {
    /**
     * Each argument is a lazy read, so constructing this runs the private lazies it names. Because
     * lazy values are cached, the glyph group and the cancel group receive the same
     * cancelButtonStyle instance.
     */
    StatusBodyStyles(
      statusBodyVerticalSpacing = statusBodyVerticalSpacing,
      statusTitleStyle = statusTitleStyle,
      statusSubtitleStyle = statusSubtitleStyle,
      statusCenterTextPadding = statusCenterTextPadding,
      statusCenterTextVerticalSpacing = statusCenterTextVerticalSpacing,
      statusGlyphStyles = statusGlyphStyles,
      cancelButtonStyles = cancelButtonStyles,
      statusHeaderStyle = statusHeaderStyle,
    )
  }

  private val statusBodyVerticalSpacing: DimenModel by lazy {
    marketStylesheet.spacings.spacing300
  }

  private val statusCenterTextVerticalSpacing: DimenModel by lazy {
    marketStylesheet.spacings.spacing100
  }

  /**
   * Public so callers can use the title style outside the body group. It uses heading30 typography
   * with text10 colour.
   */
  val statusTitleStyle: MarketLabelStyle by lazy {
    MarketLabelStyle(
      textStyle = marketStylesheet.typographies.heading30,
      textColor = MarketStateColors(marketStylesheet.colors.text10),
      textAlignment = MarketTextAlignment.Center,
    )
  }

  private val statusSubtitleStyle: MarketLabelStyle by lazy {
    // Keeps the title's colour and centring but uses paragraph30 switched to the heading
    // line-break mode.
    MarketLabelStyle(
      textStyle = marketStylesheet
        .typographies
        .paragraph30
        .copy(lineBreak = MarketLineBreak.HEADING),
      textColor = MarketStateColors(marketStylesheet.colors.text10),
      textAlignment = MarketTextAlignment.Center,
    )
  }

  private val statusCenterTextPadding: FourDimenModel by lazy {
    FourDimenModel.of(
      marketStylesheet.spacings.spacing200,
      marketStylesheet.spacings.spacing300,
    )
  }

  private val statusGlyphStyles: StatusGlyphStyles by lazy {
    StatusGlyphStyles(
      statusIconSize = statusIconSize,
      statusIconSuccessTint = statusIconSuccessTint,
      statusIconRetryTint = statusIconRetryTint,
      statusIconCriticalTint = statusIconCriticalTint,
      cancelButtonStyle = cancelButtonStyle,
    )
  }

  /**
   * A fixed 48 dp rather than a dimension token, so the icon size does not change when the
   * dimension tokens change.
   */
  private val statusIconSize: Dp by lazy {
    48.dp
  }

  /**
   * Each tint wraps one Market fill colour in MarketStateColors. Retry uses the neutral fill10
   * rather than a success or critical colour.
   */
  private val statusIconSuccessTint: MarketStateColors by lazy {
    MarketStateColors(marketStylesheet.colors.successFill)
  }

  private val statusIconRetryTint: MarketStateColors by lazy {
    MarketStateColors(marketStylesheet.colors.fill10)
  }

  private val statusIconCriticalTint: MarketStateColors by lazy {
    MarketStateColors(marketStylesheet.colors.criticalFill)
  }

  private val cancelButtonStyles: CancelButtonStyles by lazy {
    CancelButtonStyles(
      cancelButtonStyle = cancelButtonStyle,
      cancelButtonPadding = cancelButtonPadding,
    )
  }

  private val cancelButtonStyle: MarketButtonStyle by lazy {
    // A large, primary, normal-variant button built against the Market stylesheet, so it follows
    // that stylesheet's button tokens.
    buttonStyle(
      context = marketStylesheet,
      size = Button.Size.LARGE,
      rank = Button.Rank.PRIMARY,
      variant = Button.Variant.NORMAL,
    )
  }

  private val cancelButtonPadding: FourDimenModel by lazy {
    // Only the vertical sides are given, using spacing100.
    FourDimenModel.of(vertical = marketStylesheet.spacings.spacing100)
  }
  // endregion Status Body

  // region Status Header
  val statusHeaderStyle: MarketLabelStyle by lazy {
    // Starts from the text style registered for HEADING_30, not from typographies.heading30 as the
    // title does. It then overrides the weight to semibold and sets centring inside the text style
    // itself.
    marketStylesheet
      .textStyles[MarketLabelType.HEADING_30].textStyle
      .copy(
        fontWeight = marketStylesheet.fontWeights.semiBold,
        textAlignment = MarketTextAlignment.Center,
      )
      .let {
        // Only the text colour is set on the label; alignment comes from the copied text style
        // above.
        MarketLabelStyle(
          textStyle = it,
          textColor = MarketStateColors(marketStylesheet.colors.text10),
        )
      }
  }
  // endregion Status Header
}
