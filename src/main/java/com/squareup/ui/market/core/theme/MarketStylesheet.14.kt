package com.squareup.ui.market.core.theme

import com.squareup.ui.market.core.theme.styles.MarketTextStyle
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary

/**
 * Binds the Stylesheet type parameters to the MarketStyleDictionary token groups. The nested
 * Typography takes all 45 styles as required non-null values with no defaults, so adding a field
 * breaks every constructor call. Being a data class, its equality and componentN order follow
 * declaration order, which runs 10-to-30 for MARKET but 30-to-10 for TABULAR and MONO. Only MARKET
 * has heading5.
 */
public class MarketStylesheet : Stylesheet<
  MarketStyleDictionary.Colors,
  MarketStyleDictionary.Dimensions,
  MarketStyleDictionary.Animations,
  MarketStyleDictionary.Typographies
  > {

  /**
   * Holds all MARKET [MarketTextStyle]s, grouped by family, size and weight.
   */
  public data class Typography(
    // MARKET
    val display20: MarketTextStyle,
    val display10: MarketTextStyle,
    val heading5: MarketTextStyle,
    val heading10: MarketTextStyle,
    val heading20: MarketTextStyle,
    val heading30: MarketTextStyle,
    val paragraph10: MarketTextStyle,
    val paragraph20: MarketTextStyle,
    val paragraph30: MarketTextStyle,
    val medium10: MarketTextStyle,
    val medium20: MarketTextStyle,
    val medium30: MarketTextStyle,
    val semibold10: MarketTextStyle,
    val semibold20: MarketTextStyle,
    val semibold30: MarketTextStyle,
    // TABULAR
    val tabularDisplay20: MarketTextStyle,
    val tabularDisplay10: MarketTextStyle,
    val tabularHeading30: MarketTextStyle,
    val tabularHeading20: MarketTextStyle,
    val tabularHeading10: MarketTextStyle,
    val tabularParagraph30: MarketTextStyle,
    val tabularParagraph20: MarketTextStyle,
    val tabularParagraph10: MarketTextStyle,
    val tabularMedium30: MarketTextStyle,
    val tabularMedium20: MarketTextStyle,
    val tabularMedium10: MarketTextStyle,
    val tabularSemibold30: MarketTextStyle,
    val tabularSemibold20: MarketTextStyle,
    val tabularSemibold10: MarketTextStyle,
    // MONO
    val monoDisplay20: MarketTextStyle,
    val monoDisplay10: MarketTextStyle,
    val monoHeading30: MarketTextStyle,
    val monoHeading20: MarketTextStyle,
    val monoHeading10: MarketTextStyle,
    val monoParagraph30: MarketTextStyle,
    val monoParagraph20: MarketTextStyle,
    val monoParagraph10: MarketTextStyle,
    val monoMedium30: MarketTextStyle,
    val monoMedium20: MarketTextStyle,
    val monoMedium10: MarketTextStyle,
    val monoSemibold30: MarketTextStyle,
    val monoSemibold20: MarketTextStyle,
    val monoSemibold10: MarketTextStyle,
  )
}
