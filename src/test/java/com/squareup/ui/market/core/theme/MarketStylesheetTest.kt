/*
 * Builds MarketStylesheet through a SlicingContext from small hand-made tokens: light and dark ink
 * and paper, a spacing unit of 10 and one type scale. The tests check styles derived from those
 * tokens and that every property and every keyed entry is built once. They check that a context
 * returns one stylesheet per class, and that composed styles hold the very instances of their
 * parts. They also check that the inverse sheet uses the dark tokens and is cached, and that
 * increaseContrast follows the context's traits. A nested FeatureStylesheet shows another
 * Stylesheet type fetching the Market one from the same context.
 */
package com.squareup.ui.market.core.theme

import com.squareup.ui.market.core.components.defaults.ProgressMeterDefaults
import com.squareup.ui.market.core.components.toasts.ToastType
import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.core.text.font.MarketFontSize
import com.squareup.ui.market.core.theme.styles.MarketLabelType
import com.squareup.ui.market.designtokens.core.ColorMode
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.model.resources.FixedDimen
import com.squareup.ui.model.resources.msp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MarketStylesheetTest {
  /**
   * Light ink is 0x102030 and dark ink 0xEEEEEE; the text colour assertions expect these values
   * with an alpha byte added.
   */
  private val colors = MarketStyleDictionary.Colors(
    lightTokens = MarketStyleDictionary.CoreTokens.of(ink = 0x102030, paper = 0xF0F0F0),
    darkTokens = MarketStyleDictionary.CoreTokens.of(ink = 0xEEEEEE, paper = 0x202020),
  )
  private val typographies = MarketStyleDictionary.Typographies(heading30 = MarketStyleDictionary.TypeScale(30, 36))
  private val context = SlicingContext(
    colorTokens = colors,
    dimenTokens = MarketStyleDictionary.Dimensions(spacingUnit = 10),
    typographyTokens = typographies,
  )
  private val sheet = context.stylesheet(MarketStylesheet::class)

  @Test fun stylesAreDerivedFromTheTokens() {
    // text10 is the light ink 0x102030 with 0xE5 as its alpha byte.
    assertEquals(MarketColor(0xE5102030.toInt()), sheet.colors.text10)
    assertEquals(FixedDimen(20f), sheet.spacings.spacing200)
    // The font size comes from the 30 of TypeScale(30, 36), in msp units.
    assertEquals(MarketFontSize(30.msp), sheet.typographies.heading30.fontSize)
    val heading = sheet.textStyles[MarketLabelType.HEADING_30]
    assertEquals(sheet.typographies.heading30, heading.textStyle)
    // The heading label's enabled colour is text10.
    assertEquals(sheet.colors.text10, heading.colors.colorFor(android.R.attr.state_enabled))
    assertEquals(sheet.colors.criticalFill, sheet.toastStyle[ToastType.ERROR].iconColor)
  }

  @Test fun eachStyleIsBuiltOnceAndEachKeyOnce() {
    // assertSame on repeated reads shows each property is built once and cached.
    assertSame(sheet.colors, sheet.colors)
    assertSame(sheet.headerStyle, sheet.headerStyle)
    assertSame(sheet.textStyles, sheet.textStyles)
    // A keyed style returns the same instance for the same key and different instances for
    // different keys.
    assertSame(sheet.textStyles[MarketLabelType.PARAGRAPH_30], sheet.textStyles[MarketLabelType.PARAGRAPH_30])
    assertNotSame(sheet.textStyles[MarketLabelType.PARAGRAPH_30], sheet.textStyles[MarketLabelType.HEADING_30])
    assertNotSame(sheet.toastStyle[ToastType.INFO], sheet.toastStyle[ToastType.SUCCESS])
    assertSame(context.stylesheet<MarketStylesheet>(), sheet)
  }

  @Test fun composedStylesReuseTheEntriesTheyAreBuiltFrom() {
    // The row style is composed from the separately keyed elements and block styles, and holds
    // those exact instances.
    val row = sheet.rowStyle[RowStyleInputs]
    assertSame(sheet.rowElementsStyle[RowStyleInputs], row.elementsStyle)
    assertSame(sheet.rowBlockStyle[RowStyleInputs], row.rowBlockStyle)
    // The bar meter inside the default-size progress meter style is the same object as
    // barActivityIndicatorStyle.
    assertSame(
      sheet.progressMeterStyle[ProgressMeterInputs(ProgressMeterDefaults.size)].barProgressMeterStyle,
      sheet.barActivityIndicatorStyle,
    )
    assertSame(sheet.radialProgressMeterStyles, sheet.radialActivityIndicatorStyles)
  }

  @Test fun inverseSheetTakesTheOtherColorModeAndIsCached() {
    // inverse is built once per sheet; the next read returns the same object.
    val inverse = sheet.inverse
    assertSame(inverse, sheet.inverse)
    assertEquals(ColorMode.DARK, inverse.colorTokens.colorMode)
    // In the inverse, text10 is the dark ink 0xEEEEEE with the same alpha byte as the light sheet.
    assertEquals(MarketColor(0xE5EEEEEE.toInt()), inverse.colors.text10)
    // The dimension tokens are the same instance, while the spacings are only equal in value.
    assertSame(sheet.dimenTokens, inverse.dimenTokens)
    assertEquals(sheet.spacings, inverse.spacings)
  }

  @Test fun increaseContrastFollowsTheSlicingContext() {
    assertFalse(sheet.increaseContrast)
    // This context gets only traits and no tokens, so its stylesheet uses whatever tokens the
    // context supplies by default.
    val contrast = SlicingContext(SlicingContext.ResolvedTraits(increasedContrast = true))
    assertTrue(contrast.stylesheet<MarketStylesheet>().increaseContrast)
    // The inverse keeps the increased-contrast flag of the sheet it came from.
    assertTrue(contrast.stylesheet<MarketStylesheet>().inverse.increaseContrast)
  }

  /** Stylesheets of other features read the Market one through their slicing context. */
  class FeatureStylesheet(
    override val colorTokens: MarketStyleDictionary.Colors,
    override val dimenTokens: MarketStyleDictionary.Dimensions,
    override val animationTokens: MarketStyleDictionary.Animations,
    override val typographyTokens: MarketStyleDictionary.Typographies,
    slicingContext: SlicingContext,
  ) : Stylesheet<MarketStyleDictionary.Colors, MarketStyleDictionary.Dimensions, MarketStyleDictionary.Animations, MarketStyleDictionary.Typographies> {
    /**
     * Taken from the same slicing context, so it is the same cached MarketStylesheet that the
     * context hands out directly.
     */
    private val market = slicingContext.stylesheet(MarketStylesheet::class)
    /**
     * Of the four token arguments, only the dimensions are used. The result pairs Market's
     * spacing100 with the raw spacing unit, which gives FixedDimen(10f) to 10 for these tokens.
     */
    val titleSpacing by lazyStyle { _, dimens, _, _ -> market.spacings.spacing100 to dimens.spacingUnit }
  }

  @Test fun slicingContextBuildsOtherStylesheetsOnTheSameTokens() {
    val feature = context.stylesheet<FeatureStylesheet>()
    // The reified and class forms both return one cached FeatureStylesheet per context.
    assertSame(feature, context.stylesheet(FeatureStylesheet::class))
    assertEquals(FixedDimen(10f) to 10, feature.titleSpacing)
  }
}
