/*
 * Builds the styles for a manual card entry screen from the Market stylesheet that the slicing
 * context supplies. Each style is a lazy property, so it is worked out on first read and then
 * reused for the life of the instance. Most values reuse Market spacing, color, typography, button
 * and numpad styles. The numpad alone changes with the screen's horizontal size class.
 */
package com.squareup.sdk.mobilepayments.marketui.style.payments

import androidx.compose.ui.unit.dp
import com.squareup.ui.market.components.buttonStyle
import com.squareup.ui.market.components.numpadStyle
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.components.properties.Numpad
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.text.MarketTextAlignment
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.SlicingContext
import com.squareup.ui.market.core.theme.Stylesheet
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.designtokens.market.MarketHorizontalSizeClass
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.ui.model.resources.FourDimenModel
import com.squareup.ui.model.resources.mdp

/**
 * Stylesheet for manual card entry screen content.
 */

class ManualCardEntryStyleSheet(
  override val colorTokens: MarketStyleDictionary.Colors,
  override val dimenTokens: MarketStyleDictionary.Dimensions,
  override val animationTokens: MarketStyleDictionary.Animations,
  override val typographyTokens: MarketStyleDictionary.Typographies,
  slicingContext: SlicingContext
) : Stylesheet
  <
    MarketStyleDictionary.Colors,
    MarketStyleDictionary.Dimensions,
    MarketStyleDictionary.Animations,
    MarketStyleDictionary.Typographies
    > {
  // Fetched once at construction and read by every lazy property below, so the slicing context
  // must be able to supply a MarketStylesheet when this class is created.
  private val marketStylesheet = slicingContext.stylesheet(MarketStylesheet::class)

  val marketNumpadStyle by lazy {
    // Compact width gets the Tall, Small numpad, and every other horizontal size class gets the
    // Wide, Regular one.
    when (marketStylesheet.sizeClass.horizontal) {
      MarketHorizontalSizeClass.COMPACT -> marketStylesheet
        .numpadStyle(Numpad.Layout.Tall, Numpad.Size.Small)
      else -> marketStylesheet.numpadStyle(Numpad.Layout.Wide, Numpad.Size.Regular)
    }
  }

  val marketNumpadSurfaceColor by lazy {
    marketStylesheet.colors.fill50.toComposeColor()
  }

  val manualCardEntryContentPadding by lazy {
    // Only the horizontal sides are named here, while the header below uses the smaller
    // spacing200.
    FourDimenModel.of(horizontal = marketStylesheet.spacings.spacing300)
  }

  val manualCardEntryVerticalSpacing by lazy {
    marketStylesheet.spacings.spacing200
  }

  // A fixed width limit written in mdp rather than taken from a spacing token.
  val maxUiWidth by lazy {
    800.mdp
  }

  val errorRowStyle by lazy {
    val fieldContainerStyle = marketStylesheet.fieldContainerStyle
    // Copies the Market field container style and replaces only the error label's typography with
    // semibold10, keeping every other setting.
    fieldContainerStyle.copy(
      errorStyle = fieldContainerStyle.errorStyle.copy(
        labelStyle = fieldContainerStyle.errorStyle.labelStyle.copy(
          typography = marketStylesheet.typographies.semibold10
        )
      )
    )
  }

  val chargeButtonStyle by lazy {
    marketStylesheet.buttonStyle(Button.Size.LARGE)
  }

  val manualCardEntryNumpadPadding by lazy {
    FourDimenModel.of(marketStylesheet.spacings.spacing200)
  }

  val manualCardEntryHeaderPadding by lazy {
    FourDimenModel.of(horizontal = marketStylesheet.spacings.spacing200)
  }

  val amountTextStyle by lazy {
    MarketLabelStyle(
      typography = marketStylesheet.typographies.heading30,
      textColor = MarketStateColors(marketStylesheet.colors.text10),
      textAlignment = MarketTextAlignment.Left
    )
  }

  // Uses the same text color and left alignment as amountTextStyle, with paragraph20 in place of
  // heading30.
  val amountWithCardSurchargingTextStyle by lazy {
    MarketLabelStyle(
      typography = marketStylesheet.typographies.paragraph20,
      textColor = MarketStateColors(marketStylesheet.colors.text10),
      textAlignment = MarketTextAlignment.Left
    )
  }

  val amountHeaderPadding by lazy {
    FourDimenModel.of(
      vertical = marketStylesheet.spacings.spacing100,
    )
  }

  val amountHeaderVerticalSpacing by lazy {
    // A fixed dp value rather than a Market spacing token, unlike the other spacings in this
    // class.
    8.dp
  }
}
