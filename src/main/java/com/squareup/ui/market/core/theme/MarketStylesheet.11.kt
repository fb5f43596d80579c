package com.squareup.ui.market.core.theme

import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.core.text.font.MarketFontFamily
import com.squareup.ui.market.core.theme.styles.MarketSelectFieldStyle
import com.squareup.ui.market.core.theme.styles.MarketTextAreaStyle
import com.squareup.ui.market.core.theme.styles.MarketTextFieldStyle
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary

public class MarketStylesheet :
  Stylesheet<
    MarketStyleDictionary.Colors,
    MarketStyleDictionary.Dimensions,
    MarketStyleDictionary.Animations,
    MarketStyleDictionary.Typographies,
    > {

  // Fill, text and 10-40 shades for each color of the extended palette.
  public data class ExtendedColors(
    val greenFill: MarketColor,
    val greenText: MarketColor,
    val green10: MarketColor,
    val green20: MarketColor,
    val green30: MarketColor,
    val green40: MarketColor,
    val forestFill: MarketColor,
    val forestText: MarketColor,
    val forest10: MarketColor,
    val forest20: MarketColor,
    val forest30: MarketColor,
    val forest40: MarketColor,
    val tealFill: MarketColor,
    val tealText: MarketColor,
    val teal10: MarketColor,
    val teal20: MarketColor,
    val teal30: MarketColor,
    val teal40: MarketColor,
    val blueFill: MarketColor,
    val blueText: MarketColor,
    val blue10: MarketColor,
    val blue20: MarketColor,
    val blue30: MarketColor,
    val blue40: MarketColor,
    val skyFill: MarketColor,
    val skyText: MarketColor,
    val sky10: MarketColor,
    val sky20: MarketColor,
    val sky30: MarketColor,
    val sky40: MarketColor,
    val purpleFill: MarketColor,
    val purpleText: MarketColor,
    val purple10: MarketColor,
    val purple20: MarketColor,
    val purple30: MarketColor,
    val purple40: MarketColor,
    val pinkFill: MarketColor,
    val pinkText: MarketColor,
    val pink10: MarketColor,
    val pink20: MarketColor,
    val pink30: MarketColor,
    val pink40: MarketColor,
    val burgundyFill: MarketColor,
    val burgundyText: MarketColor,
    val burgundy10: MarketColor,
    val burgundy20: MarketColor,
    val burgundy30: MarketColor,
    val burgundy40: MarketColor,
    val redFill: MarketColor,
    val redText: MarketColor,
    val red10: MarketColor,
    val red20: MarketColor,
    val red30: MarketColor,
    val red40: MarketColor,
    val orangeFill: MarketColor,
    val orangeText: MarketColor,
    val orange10: MarketColor,
    val orange20: MarketColor,
    val orange30: MarketColor,
    val orange40: MarketColor,
    val goldFill: MarketColor,
    val goldText: MarketColor,
    val gold10: MarketColor,
    val gold20: MarketColor,
    val gold30: MarketColor,
    val gold40: MarketColor,
    val yellowFill: MarketColor,
    val yellowText: MarketColor,
    val yellow10: MarketColor,
    val yellow20: MarketColor,
    val yellow30: MarketColor,
    val yellow40: MarketColor,
    val taupeFill: MarketColor,
    val taupeText: MarketColor,
    val taupe10: MarketColor,
    val taupe20: MarketColor,
    val taupe30: MarketColor,
    val taupe40: MarketColor,
    val brownFill: MarketColor,
    val brownText: MarketColor,
    val brown10: MarketColor,
    val brown20: MarketColor,
    val brown30: MarketColor,
    val brown40: MarketColor,
  )

  public data class FieldStyles(
    val selectFieldStyle: MarketSelectFieldStyle,
    val textFieldStyle: MarketTextFieldStyle,
    val textAreaStyle: MarketTextAreaStyle,
  ) {

    // Written out by hand, so it replaces the equals a data class would generate; a property added
    // to the constructor is ignored here until it is compared below as well.
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      // The type check also returns false for null, so null never compares equal.
      if (other !is FieldStyles) return false

      if (selectFieldStyle != other.selectFieldStyle) return false
      if (textFieldStyle != other.textFieldStyle) return false
      if (textAreaStyle != other.textAreaStyle) return false

      return true
    }

    // Must combine exactly the properties equals compares, so equal instances hash alike. Each
    // step multiplies by 31 and adds the next hash, wrapping on Int overflow: component hashes 1,
    // 2 and 3 give 31 * 1 + 2 = 33, then 31 * 33 + 3 = 1026.
    override fun hashCode(): Int {
      var result = selectFieldStyle.hashCode()
      result = 31 * result + textFieldStyle.hashCode()
      result = 31 * result + textAreaStyle.hashCode()
      return result
    }

    // Also replaces the generated toString, so any new property must be added to this string by
    // hand.
    override fun toString(): String {
      return "FieldStyles(selectFieldStyle=$selectFieldStyle, textFieldStyle=$textFieldStyle, textAreaStyle=$textAreaStyle)"
    }
  }

  public data class FontFamily(
    val squareSansDisplay: MarketFontFamily,
    val squareSansText: MarketFontFamily,
    val squareSansMono: MarketFontFamily,
  ) {

    /**
     * Same hand-written contract as FieldStyles.equals: every constructor property has to appear
     * here, in hashCode and in toString.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is FontFamily) return false

      if (squareSansDisplay != other.squareSansDisplay) return false
      if (squareSansText != other.squareSansText) return false
      if (squareSansMono != other.squareSansMono) return false

      return true
    }

    /**
     * Same order and multiplier as FieldStyles.hashCode; keep it in step with the properties
     * compared in equals.
     */
    override fun hashCode(): Int {
      var result = squareSansDisplay.hashCode()
      result = 31 * result + squareSansText.hashCode()
      result = 31 * result + squareSansMono.hashCode()
      return result
    }

    override fun toString(): String {
      return "FontFamily(squareSansDisplay=$squareSansDisplay, squareSansText=$squareSansText, squareSansMono=$squareSansMono)"
    }
  }
}
