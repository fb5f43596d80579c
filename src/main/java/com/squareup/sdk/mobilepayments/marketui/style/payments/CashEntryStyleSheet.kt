/*
 * Takes every cash entry style from the shared Market stylesheet and registers the sheet as a
 * theme. Each style is lazy: it is computed from the Market stylesheet the first time it is read
 * and reused after that.
 */
package com.squareup.sdk.mobilepayments.marketui.style.payments

import com.squareup.ui.market.components.accessoryStyle
import com.squareup.ui.market.components.buttonStyle
import com.squareup.ui.market.components.labelStyle
import com.squareup.ui.market.core.components.properties.Accessory
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.MarketTheme
import com.squareup.ui.market.core.theme.SlicingContext
import com.squareup.ui.market.core.theme.Stylesheet
import com.squareup.ui.market.core.theme.mappings.PillStyleInputs
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelType
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.model.resources.FourDimenModel

/**
 * Stylesheet for the cash entry screen: the amount due, its rounding disclaimer, the cash field,
 * the change back and the button that completes the payment.
 */
class CashEntryStyleSheet(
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
  // Looked up once from the slicing context when the sheet is built; all the lazy styles below
  // read from it.
  private val marketStylesheet = slicingContext.stylesheet<MarketStylesheet>()

  // Pads the cash header by spacing200 on all four sides.
  val cashHeaderPadding by lazy {
    FourDimenModel.of(marketStylesheet.spacings.spacing200)
  }

  // Only the vertical padding, spacing100, is given for the amount.
  val amountHeaderPadding by lazy {
    FourDimenModel.of(vertical = marketStylesheet.spacings.spacing100)
  }

  val amountTextStyle by lazy {
    marketStylesheet.labelStyle(MarketLabelType.DISPLAY_10)
  }

  // The rounding disclaimer uses paragraph20 type in the text20 colour, which MarketStateColors
  // wraps as its single colour.
  val cashRoundingDisclaimerStyle by lazy {
    MarketLabelStyle(
      typography = marketStylesheet.typographies.paragraph20,
      textColor = MarketStateColors(marketStylesheet.colors.text20)
    )
  }

  // The gap between the amount and its disclaimer is spacing100, smaller than the form's
  // spacing200 gaps.
  val amountToDisclaimerSpacing by lazy {
    marketStylesheet.spacings.spacing100
  }

  // The form is padded by spacing300, and its fields are spaced by spacing200.
  val cashEntryFormPadding by lazy {
    marketStylesheet.spacings.spacing300
  }

  val cashEntryFormVerticalSpacing by lazy {
    marketStylesheet.spacings.spacing200
  }

  // The pill style that the Market stylesheet gives for PillStyleInputs.
  val changeBackPillStyle by lazy {
    marketStylesheet.pillStyle[PillStyleInputs]
  }

  // The currency sign shown at the end of the cash field.
  val currencyStyle by lazy {
    marketStylesheet.accessoryStyle(Accessory.Size.SMALL)
  }

  val completePaymentButtonStyle by lazy {
    // A large button for completing the payment.
    marketStylesheet.buttonStyle(Button.Size.LARGE)
  }
}

/** The theme of [CashEntryStyleSheet], for [com.squareup.ui.market.core.theme.MarketThemes] to add. */
val cashEntryTheme = MarketTheme(CashEntryStyleSheet::class)
