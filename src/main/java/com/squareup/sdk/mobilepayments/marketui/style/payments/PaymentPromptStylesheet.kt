/*
 * Builds the styles for a payment prompt screen on top of the Market design system. It takes the
 * base MarketStylesheet from the SlicingContext and derives paddings, label styles, a button style
 * and a tap-to-pay card look from it. Private lazy values each compute one piece, and three public
 * lazy groups bundle them into data classes that the UI reads: body, additional payment methods
 * and tap to pay. Because every value is lazy, nothing is built until a group is first read, and
 * each value is then kept for the life of the instance. Most label styles start from a Market text
 * style and copy it with a new weight and centered alignment.
 */
package com.squareup.sdk.mobilepayments.marketui.style.payments

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.ui.market.components.buttonStyle
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.text.MarketLineBreak
import com.squareup.ui.market.core.text.MarketLineHeight
import com.squareup.ui.market.core.text.MarketTextAlignment
import com.squareup.ui.market.core.text.font.MarketFontSize
import com.squareup.ui.market.core.text.font.squareSansDisplayMarketFontFamily
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.SlicingContext
import com.squareup.ui.market.core.theme.Stylesheet
import com.squareup.ui.market.core.theme.styles.MarketButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelType
import com.squareup.ui.market.core.theme.styles.MarketTextStyle
import com.squareup.ui.market.designtokens.core.ColorMode
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.ui.model.resources.DimenModel
import com.squareup.ui.model.resources.mdp
import com.squareup.ui.model.resources.msp

/**
 * The four token dictionaries only satisfy the Stylesheet contract; the styles below read from the
 * Market stylesheet instead. slicingContext is not stored as a property, but the tapToPayStyles
 * lambda captures it to read the resolved color mode.
 */
internal class PaymentPromptStylesheet(
  // Holds all the style dictionary Tokens
  override val colorTokens: MarketStyleDictionary.Colors,
  override val dimenTokens: MarketStyleDictionary.Dimensions,
  override val animationTokens: MarketStyleDictionary.Animations,
  override val typographyTokens: MarketStyleDictionary.Typographies,
  slicingContext: SlicingContext,
) : Stylesheet<
  MarketStyleDictionary.Colors,
  MarketStyleDictionary.Dimensions,
  MarketStyleDictionary.Animations,
  MarketStyleDictionary.Typographies,
  > {

  /**
   * Resolved once at construction, so every derived value follows whatever Market stylesheet this
   * slicing context supplies.
   */
  private val marketStylesheet = slicingContext.stylesheet<MarketStylesheet>()

  /**
   * Each field is filled from the private lazy value of the same name below.
   */
  data class PaymentPromptBodyStyles(
    val paymentPromptScreenPadding: DimenModel,
    val paymentPromptBodyVerticalPadding: DimenModel,
    val amountTextStyle: MarketLabelStyle,
    val connectHardwarePromptTextStyle: MarketLabelStyle,
    val cardPromptTextStyle: MarketLabelStyle,
    val ecrPadding: DimenModel,
    val promptTextPadding: DimenModel,
    val amountWithCardSurchargeTextStyle: MarketLabelStyle
  )

  /**
   * This group is declared before the private delegates it reads, which works only because nothing
   * reads it during construction. Reading it inside the constructor would reach delegates that are
   * not yet initialized.
   */
  val paymentPromptBodyStyles by lazy {
    PaymentPromptBodyStyles(
      paymentPromptScreenPadding = paymentPromptScreenPadding,
      paymentPromptBodyVerticalPadding = paymentPromptBodyVerticalPadding,
      amountTextStyle = amountTextStyle,
      connectHardwarePromptTextStyle = connectHardwarePromptTextStyle,
      cardPromptTextStyle = cardPromptTextStyle,
      ecrPadding = ecrPadding,
      promptTextPadding = promptTextPadding,
      amountWithCardSurchargeTextStyle = amountWithCardSurchargeTextStyle
    )
  }

  private val paymentPromptBodyVerticalPadding by lazy {
    marketStylesheet.spacings.spacing100
  }

  private val paymentPromptScreenPadding by lazy {
    marketStylesheet.spacings.spacing200
  }

  private val ecrPadding by lazy {
    marketStylesheet.spacings.spacing500
  }

  /**
   * A fixed 28 mdp rather than a spacing token, so it does not change when the spacing tokens
   * change.
   */
  private val promptTextPadding by lazy {
    28.mdp
  }

  /**
   * Built from scratch rather than from a Market text style. The 56 sp line height is smaller than
   * the 64 sp font, which keeps the large amount tightly set.
   */
  private val amountTextStyle by lazy {
    MarketLabelStyle(
      textStyle = MarketTextStyle(
        fontFamily = squareSansDisplayMarketFontFamily,
        fontSize = MarketFontSize(64.msp),
        fontWeight = marketStylesheet.fontWeights.medium,
        alignment = MarketTextAlignment.Center,
        lineHeight = MarketLineHeight(56.msp)
      ),
      textColor = MarketStateColors(marketStylesheet.colors.text10)
    )
  }

  /**
   * Same base and overrides as cardPromptTextStyle; only the colour differs, text20 here against
   * text10 there.
   */
  private val connectHardwarePromptTextStyle by lazy {
    MarketLabelStyle(
      textStyle = marketStylesheet
        .textStyles[MarketLabelType.DISPLAY_10]
        .let {
          it.textStyle.copy(
            fontWeight = marketStylesheet.fontWeights.semiBold,
            alignment = MarketTextAlignment.Center,
            lineBreak = MarketLineBreak.HEADING
          )
        },
      textColor = MarketStateColors(marketStylesheet.colors.text20)
    )
  }

  private val cardPromptTextStyle by lazy {
    MarketLabelStyle(
      textStyle = marketStylesheet
        .textStyles[MarketLabelType.DISPLAY_10]
        .let {
          it.textStyle.copy(
            fontWeight = marketStylesheet.fontWeights.semiBold,
            alignment = MarketTextAlignment.Center,
            lineBreak = MarketLineBreak.HEADING
          )
        },
      textColor = MarketStateColors(marketStylesheet.colors.text10)
    )
  }

  /**
   * Bundles the label, button and spacing used for the other payment options.
   */
  val additionalPaymentMethodStyles by lazy {
    AdditionalPaymentMethodStyles(
      payAnotherWayLabelStyle = payAnotherWayLabelStyle,
      buttonStyle = additionalPaymentMethodButtonStyle,
      verticalSpacing = additionalPaymentButtonsVerticalSpacing
    )
  }

  data class AdditionalPaymentMethodStyles(
    val payAnotherWayLabelStyle: MarketLabelStyle,
    val buttonStyle: MarketButtonStyle,
    val verticalSpacing: DimenModel
  )

  /**
   * PARAGRAPH_30 raised to medium weight and centered; amountWithCardSurchargeTextStyle uses the
   * same base at normal weight.
   */
  private val payAnotherWayLabelStyle by lazy {
    MarketLabelStyle(
      textStyle = marketStylesheet
        .textStyles[MarketLabelType.PARAGRAPH_30]
        .let {
          it.textStyle.copy(
            fontWeight = marketStylesheet.fontWeights.medium,
            alignment = MarketTextAlignment.Center,
          )
        },
      textColor = MarketStateColors(marketStylesheet.colors.text10)
    )
  }

  /**
   * Takes the large secondary button from Market unchanged, so its colours and sizes follow the
   * Market theme.
   */
  private val additionalPaymentMethodButtonStyle by lazy {
    marketStylesheet.buttonStyle(
      size = Button.Size.LARGE,
      rank = Button.Rank.SECONDARY
    )
  }

  private val additionalPaymentButtonsVerticalSpacing by lazy {
    marketStylesheet.spacings.spacing200
  }

  /**
   * The drawable and shadow colour depend on the resolved color mode when this group is first
   * read. They do not update if the mode changes later for this instance. Both when expressions
   * have no else branch, so they must cover every ColorMode.
   */
  val tapToPayStyles by lazy {
    TapToPayStyles(
      height = 208.dp,
      width = 400.dp,
      cornerShape = RoundedCornerShape(48.dp),
      promptTextStyle = MarketLabelStyle(
        textStyle = marketStylesheet
          .textStyles[MarketLabelType.PARAGRAPH_30]
          .let {
            it.textStyle.copy(
              fontWeight = marketStylesheet.fontWeights.medium,
              alignment = MarketTextAlignment.Center,
            )
          },
        textColor = MarketStateColors(marketStylesheet.colors.textInverse)
      ),
      promptTextMaxWidth = 200.dp,
      spacingBetweenItems = marketStylesheet.spacings.spacing150,
      tapToPayDrawable = when (slicingContext.resolvedTraits.colorMode) {
        ColorMode.LIGHT -> R.drawable.tap_to_pay_icon_light_mode
        ColorMode.DARK -> R.drawable.tap_to_pay_icon_dark_mode
      },
      backgroundColor = marketStylesheet.colors.fill10.toComposeColor(),
      elevation = 32.dp,
      shadowColor = when (slicingContext.resolvedTraits.colorMode) {
        // An ARGB value with alpha 0x1A, which is 26 of 255 or about 10% black.
        ColorMode.LIGHT -> Color(0x1A000000)
        // Fully transparent, so the 32 dp elevation casts no visible shadow in dark mode.
        ColorMode.DARK -> Color(0)
      }
    )
  }

  /**
   * The internal constructor keeps instances to this module. tapToPayDrawable holds an Android
   * drawable resource id, not an image.
   */
  data class TapToPayStyles internal constructor(
    val height: Dp,
    val width: Dp,
    val cornerShape: Shape,
    val promptTextStyle: MarketLabelStyle,
    val promptTextMaxWidth: Dp,
    val spacingBetweenItems: DimenModel,
    val tapToPayDrawable: Int,
    val backgroundColor: Color,
    val elevation: Dp,
    val shadowColor: Color
  )

  /**
   * Shown in place of the large amount style when a card surcharge applies, so it uses the smaller
   * paragraph size at normal weight.
   */
  private val amountWithCardSurchargeTextStyle by lazy {
    MarketLabelStyle(
      textStyle = marketStylesheet
        .textStyles[MarketLabelType.PARAGRAPH_30]
        .let {
          it.textStyle.copy(
            fontWeight = marketStylesheet.fontWeights.normal,
            alignment = MarketTextAlignment.Center,
          )
        },
      textColor = MarketStateColors(marketStylesheet.colors.text10)
    )
  }
}
