package com.squareup.ui.market.core.theme

import com.squareup.ui.market.core.theme.styles.MarketTextStyle
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.model.resources.DimenModel

/**
 * Ties the generic Stylesheet to the MarketStyleDictionary token groups for colors, dimensions,
 * animations and typographies.
 */
public class MarketStylesheet : Stylesheet<
  MarketStyleDictionary.Colors,
  MarketStyleDictionary.Dimensions,
  MarketStyleDictionary.Animations,
  MarketStyleDictionary.Typographies,
  > {

  /**
   * Every field is the same DimenModel type, so swapped positional arguments compile unnoticed;
   * use named arguments. Reordering fields silently changes componentN() destructuring.
   */
  public data class Spacings(
    public val spacing25: DimenModel,
    public val spacing50: DimenModel,
    public val spacing100: DimenModel,
    public val spacing150: DimenModel,
    public val spacing200: DimenModel,
    public val spacing250: DimenModel,
    public val spacing300: DimenModel,
    public val spacing400: DimenModel,
    public val spacing500: DimenModel,
    public val spacing600: DimenModel,
    public val spacing800: DimenModel,
    public val spacing1000: DimenModel,
    public val spacing1500: DimenModel,
    public val spacing2000: DimenModel,
  )

  /**
   * Every field is a MarketTextStyle, so a swapped positional argument still compiles; pass them
   * by name. The declaration order is not uniform: display runs 20 then 10, heading and the plain
   * weights run upward, and the tabular and mono groups run 30 down to 10. This order also fixes
   * copy() positions and componentN() destructuring.
   */
  public data class Typography(
    public val display20: MarketTextStyle,
    public val display10: MarketTextStyle,
    public val heading5: MarketTextStyle,
    public val heading10: MarketTextStyle,
    public val heading20: MarketTextStyle,
    public val heading30: MarketTextStyle,
    public val paragraph10: MarketTextStyle,
    public val paragraph20: MarketTextStyle,
    public val paragraph30: MarketTextStyle,
    public val medium10: MarketTextStyle,
    public val medium20: MarketTextStyle,
    public val medium30: MarketTextStyle,
    public val semibold10: MarketTextStyle,
    public val semibold20: MarketTextStyle,
    public val semibold30: MarketTextStyle,
    public val tabularDisplay20: MarketTextStyle,
    public val tabularDisplay10: MarketTextStyle,
    public val tabularHeading30: MarketTextStyle,
    public val tabularHeading20: MarketTextStyle,
    public val tabularHeading10: MarketTextStyle,
    public val tabularParagraph30: MarketTextStyle,
    public val tabularParagraph20: MarketTextStyle,
    public val tabularParagraph10: MarketTextStyle,
    public val tabularMedium30: MarketTextStyle,
    public val tabularMedium20: MarketTextStyle,
    public val tabularMedium10: MarketTextStyle,
    public val tabularSemibold30: MarketTextStyle,
    public val tabularSemibold20: MarketTextStyle,
    public val tabularSemibold10: MarketTextStyle,
    public val monoDisplay20: MarketTextStyle,
    public val monoDisplay10: MarketTextStyle,
    public val monoHeading30: MarketTextStyle,
    public val monoHeading20: MarketTextStyle,
    public val monoHeading10: MarketTextStyle,
    public val monoParagraph30: MarketTextStyle,
    public val monoParagraph20: MarketTextStyle,
    public val monoParagraph10: MarketTextStyle,
    public val monoMedium30: MarketTextStyle,
    public val monoMedium20: MarketTextStyle,
    public val monoMedium10: MarketTextStyle,
    public val monoSemibold30: MarketTextStyle,
    public val monoSemibold20: MarketTextStyle,
    public val monoSemibold10: MarketTextStyle,
  )
}
