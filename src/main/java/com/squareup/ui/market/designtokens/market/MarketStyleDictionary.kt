package com.squareup.ui.market.designtokens.market

import com.squareup.ui.market.core.animation.CubicBezierPoints
import com.squareup.ui.market.designtokens.core.ColorMode

/**
 * The Market design tokens in four groups. Every default is the stock Market theme; a theme
 * changes a token with `copy()`.
 */
object MarketStyleDictionary {

  /**
   * Colour tokens of both colour modes. [coreTokens] are those of [colorMode], and the inverse
   * theme reads the other mode's tokens.
   */
  data class Colors(
    val colorMode: ColorMode = ColorMode.LIGHT,
    val lightTokens: CoreTokens = CoreTokens.of(ink = 0x000000, paper = 0xFFFFFF),
    val darkTokens: CoreTokens = CoreTokens.of(ink = 0xFFFFFF, paper = 0x121212),
  ) {
    val coreTokens: CoreTokens
      get() = if (colorMode == ColorMode.LIGHT) lightTokens else darkTokens
  }

  /** ARGB colours of one colour mode: the neutrals, and a [Hue] per semantic and extended colour. */
  data class CoreTokens(
    val coreText10Color: Int,
    val coreText20Color: Int,
    val coreText30Color: Int,
    val coreTextInverseColor: Int,
    val coreFill10Color: Int,
    val coreFill20Color: Int,
    val coreFill30Color: Int,
    val coreFill40Color: Int,
    val coreFill50Color: Int,
    val coreFillInverseColor: Int,
    val coreDivider10Color: Int,
    val coreDivider20Color: Int,
    val coreSurface5Color: Int,
    val coreSurface10Color: Int,
    val coreSurface20Color: Int,
    val coreSurface30Color: Int,
    val coreSurfaceInverseColor: Int,
    val coreTextBlackColor: Int,
    val coreFillBlackColor: Int,
    val coreTextWhiteColor: Int,
    val coreFillWhiteColor: Int,
    val emphasis: Hue,
    val success: Hue,
    val warning: Hue,
    val critical: Hue,
    val extended: List<Hue>,
  ) {
    companion object {
      private const val BLACK = 0x000000
      private const val WHITE = 0xFFFFFF

      /** Extended hues in palette order: green, forest, teal, blue, sky, purple, pink, burgundy,
       *  red, orange, gold, yellow, taupe, brown. */
      private val EXTENDED = intArrayOf(
        0x00B23B, 0x007D2A, 0x12BF94, 0x006AFF, 0x00A3FF, 0x8716D9, 0xD936B0,
        0x990838, 0xCC0023, 0xF25B3D, 0xE6A800, 0xFFBF00, 0xA38A7A, 0x8C5E3C,
      )

      /** Neutrals drawn in [ink] over [paper] (RGB), with the stock semantic and extended hues. */
      fun of(ink: Int, paper: Int): CoreTokens = CoreTokens(
        coreText10Color = argb(0xE5, ink),
        coreText20Color = argb(0x8C, ink),
        coreText30Color = argb(0x4D, ink),
        coreTextInverseColor = argb(0xFF, paper),
        coreFill10Color = argb(0xE5, ink),
        coreFill20Color = argb(0x8C, ink),
        coreFill30Color = argb(0x4D, ink),
        coreFill40Color = argb(0x1A, ink),
        coreFill50Color = argb(0x0D, ink),
        coreFillInverseColor = argb(0xFF, paper),
        coreDivider10Color = argb(0x26, ink),
        coreDivider20Color = argb(0x0D, ink),
        coreSurface5Color = argb(0xFF, paper),
        coreSurface10Color = argb(0xFF, paper),
        coreSurface20Color = argb(0xFF, paper),
        coreSurface30Color = argb(0xFF, paper),
        coreSurfaceInverseColor = argb(0xFF, ink),
        coreTextBlackColor = argb(0xE5, BLACK),
        coreFillBlackColor = argb(0xE5, BLACK),
        coreTextWhiteColor = argb(0xFF, WHITE),
        coreFillWhiteColor = argb(0xFF, WHITE),
        emphasis = Hue.of(0x006AFF),
        success = Hue.of(0x00B23B),
        warning = Hue.of(0xFF9F40),
        critical = Hue.of(0xCC0023),
        extended = EXTENDED.map(Hue::of),
      )

      internal fun argb(alpha: Int, rgb: Int): Int = (alpha shl 24) or (rgb and 0xFFFFFF)
    }
  }

  /** One colour family: a fill, a text colour, and four tints of rising strength. */
  data class Hue(
    val fill: Int,
    val text: Int,
    val tint10: Int,
    val tint20: Int,
    val tint30: Int,
    val tint40: Int,
  ) {
    companion object {
      fun of(rgb: Int): Hue = Hue(
        fill = CoreTokens.argb(0xFF, rgb),
        text = CoreTokens.argb(0xFF, rgb),
        tint10 = CoreTokens.argb(0x1A, rgb),
        tint20 = CoreTokens.argb(0x33, rgb),
        tint30 = CoreTokens.argb(0x4D, rgb),
        tint40 = CoreTokens.argb(0x66, rgb),
      )
    }
  }

  /**
   * Size classes and metrics, in dp. Spacing step N is N / 100 of [spacingUnit] (spacing200 is
   * twice it); radius step N is N / 100 of [radiusUnit].
   */
  data class Dimensions(
    val horizontalSizeClass: MarketHorizontalSizeClass = MarketHorizontalSizeClass.REGULAR,
    val verticalSizeClass: MarketVerticalSizeClass = MarketVerticalSizeClass.REGULAR,
    val spacingUnit: Int = 8,
    val radiusUnit: Int = 6,
    val radiusCircle: Int = 1000,
  )

  /** Easing curves and durations (ms) of the enter, exit and move transitions. */
  data class Animations(
    val enterEasing: CubicBezierPoints = CubicBezierPoints(0f, 0f, 0.2f, 1f),
    val exitEasing: CubicBezierPoints = CubicBezierPoints(0.4f, 0f, 1f, 1f),
    val moveEasing: CubicBezierPoints = CubicBezierPoints(0.4f, 0f, 0.2f, 1f),
    val speedSlow: Int = 400,
    val speedModerate: Int = 240,
    val speedFast: Int = 160,
  )

  /** Font families, weights, and the size and line height (sp) of each type step. */
  data class Typographies(
    val displayFontFamily: String = "Square Sans Display",
    val textFontFamily: String = "Square Sans Text",
    val monoFontFamily: String = "Square Sans Mono",
    val regularWeight: Int = 400,
    val mediumWeight: Int = 500,
    val semiboldWeight: Int = 600,
    val display20: TypeScale = TypeScale(48, 56),
    val display10: TypeScale = TypeScale(32, 40),
    val heading5: TypeScale = TypeScale(14, 22),
    val heading10: TypeScale = TypeScale(16, 24),
    val heading20: TypeScale = TypeScale(19, 26),
    val heading30: TypeScale = TypeScale(25, 32),
    val paragraph10: TypeScale = TypeScale(12, 18),
    val paragraph20: TypeScale = TypeScale(14, 22),
    val paragraph30: TypeScale = TypeScale(16, 24),
  )

  data class TypeScale(val fontSize: Int, val lineHeight: Int)
}
