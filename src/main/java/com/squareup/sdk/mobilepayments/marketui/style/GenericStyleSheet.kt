package com.squareup.sdk.mobilepayments.marketui.style

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.squareup.ui.market.components.buttonStyle
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.text.MarketTextAlignment
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.MarketTheme
import com.squareup.ui.market.core.theme.SlicingContext
import com.squareup.ui.market.core.theme.Stylesheet
import com.squareup.ui.market.core.theme.styles.MarketButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketHeaderStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelType
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary.Animations
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary.Colors
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary.Dimensions
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary.Typographies
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.ui.model.resources.FixedDimen
import com.squareup.ui.model.resources.FourDimenModel
import com.squareup.ui.model.resources.mdp

/**
 * A [Stylesheet] for general UI components across the API.
 *
 * Please provide documentation when adding new styles to make it easy to understand what they represent
 * and encourage using "app-agnostic" names (e.g. "Primary" instead of "HeaderText", "HighlightColor" instead of RedText).
 *
 */
class GenericStyleSheet(
    override val colorTokens: Colors,
    override val dimenTokens: Dimensions,
    override val animationTokens: Animations,
    override val typographyTokens: Typographies,
    slicingContext: SlicingContext
) : Stylesheet<Colors, Dimensions, Animations, Typographies> {

    /**
     * Resolved once when this sheet is built; every lazy style below reads from this instance.
     */
    private val marketStylesheet = slicingContext.stylesheet(MarketStylesheet::class)

    /** The backgroundSurfaceColor to be used for the Primary Screen */
    val backgroundSurfaceColor: Color by lazy {
        marketStylesheet.colors.textInverse.toComposeColor()
    }

    /** The padding to be used for the headers */
    val headerPadding: FourDimenModel by lazy {
        FourDimenModel.of(marketStylesheet.spacings.spacing200)
    }

    /** The style to be used for the headers */
    val headerStyle: MarketHeaderStyle by lazy {
        // Only stroke and typography are replaced; every other field keeps the Market header
        // default.
        marketStylesheet.headerStyle.copy(
            stroke = MarketStateColors(marketStylesheet.colors.text10),
            typography = marketStylesheet.textStyles[MarketLabelType.HEADING_30].textStyle.copy(
                weight = marketStylesheet.fontWeights.semiBold,
                alignment = MarketTextAlignment.Center,
            )
        )
    }

    /** The maximum allowed width of payment layouts */
    val maxLayoutWidth: FixedDimen by lazy {
        600.mdp
    }

    /** The maximum allowed width of buttons */
    val maxButtonWidth: FixedDimen by lazy {
        360.mdp
    }

    /** The styles related to the "Powered By Square" message */
    val poweredBySquareStyles: PoweredBySquareStyles by lazy {
        // The lambda runs only on first access, after construction, so it can read the private
        // lazies declared below. As plain vals, those would not be initialized yet.
        PoweredBySquareStyles(
            poweredBySquarePadding = poweredBySquarePadding,
            poweredBySquareWidth = poweredBySquareWidth,
            poweredBySquareHeight = poweredBySquareHeight,
            poweredBySquareIconTint = poweredBySquareIconTint
        )
    }

    /**
     * A data class, so two instances with the same values compare equal.
     */
    data class PoweredBySquareStyles(
        val poweredBySquarePadding: FourDimenModel,
        val poweredBySquareWidth: Dp,
        val poweredBySquareHeight: Dp,
        val poweredBySquareIconTint: MarketColor
    )

    private val poweredBySquarePadding: FourDimenModel by lazy {
        /**
         * Only the top side is given; the other sides take the defaults of FourDimenModel.of.
         */
        FourDimenModel.of(top = 32.mdp)
    }

    /**
     * Width and height together fix the badge at 158 by 18 dp, about 8.8 to 1.
     */
    private val poweredBySquareWidth: Dp by lazy {
        158.dp
    }

    private val poweredBySquareHeight: Dp by lazy {
        18.dp
    }

    private val poweredBySquareIconTint: MarketColor by lazy {
        marketStylesheet.colors.fill10
    }

    /** The styles related to the buyer language selection button */
    val buyerLanguageButtonStyles: BuyerLanguageButtonStyles by lazy {
        BuyerLanguageButtonStyles(
            buyerLanguageButtonStyle = buyerLanguageButtonStyle
        )
    }

    data class BuyerLanguageButtonStyles(
        val buyerLanguageButtonStyle: MarketButtonStyle
    )

    private val buyerLanguageButtonStyle: MarketButtonStyle by lazy {
        /**
         * Takes the Market large tertiary button style unchanged.
         */
        marketStylesheet.buttonStyle(Button.Size.LARGE, Button.Rank.TERTIARY)
    }
}

/** The theme of [GenericStyleSheet], for [com.squareup.ui.market.core.theme.MarketThemes] to add. */
val genericMarketTheme = MarketTheme(GenericStyleSheet::class)
