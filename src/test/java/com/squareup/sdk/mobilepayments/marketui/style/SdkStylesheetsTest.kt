/*
 * Composes each SDK stylesheet through the same stack of Market themes that a screen uses, then
 * checks the values they resolve to under different device configurations. sheets composes once
 * inside MarketThemes, using the generic theme, a theme built from five SDK stylesheet classes and
 * the cash entry theme. It reads every sheet from MarketContext into a Sheets holder and waits for
 * idle, so the holder is set before it returns. The two tests differ only in their Robolectric
 * qualifiers, light at a regular width and night at the default width. Both compare the sheets
 * against the Market stylesheet's own values.
 */
package com.squareup.sdk.mobilepayments.marketui.style

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.sdk.mobilepayments.marketui.style.payments.CardPresentRefundStyleSheet
import com.squareup.sdk.mobilepayments.marketui.style.payments.CashEntryStyleSheet
import com.squareup.sdk.mobilepayments.marketui.style.payments.ManualCardEntryStyleSheet
import com.squareup.sdk.mobilepayments.marketui.style.payments.PaymentPromptStylesheet
import com.squareup.sdk.mobilepayments.marketui.style.payments.StatusStylesheet
import com.squareup.sdk.mobilepayments.marketui.style.payments.cashEntryTheme
import com.squareup.sdk.mobilepayments.marketui.style.settings.SettingScreenStyleSheet
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.components.properties.Numpad
import com.squareup.ui.market.core.text.MarketTextAlignment
import com.squareup.ui.market.core.theme.ButtonStyleInputs
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.MarketTheme
import com.squareup.ui.market.core.theme.MarketThemes
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.stylesheet
import com.squareup.ui.model.resources.FourDimenModel
import com.squareup.ui.model.resources.mdp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SdkStylesheetsTest {
  @get:Rule val rule = createComposeRule()

  /**
   * Holds the Market stylesheet and each SDK sheet; it is filled inside composition and read after
   * composition ends.
   */
  private class Sheets(
    val market: MarketStylesheet,
    val generic: GenericStyleSheet,
    val settings: SettingScreenStyleSheet,
    val manualCardEntry: ManualCardEntryStyleSheet,
    val refund: CardPresentRefundStyleSheet,
    val prompt: PaymentPromptStylesheet,
    val status: StatusStylesheet,
    val cash: CashEntryStyleSheet,
  )

  /** Each stylesheet as a screen reads it, through the themes that add it, in the device's traits. */
  private fun sheets(): Sheets {
    // lateinit because the value is only assigned inside the composition block, which must have
    // run before it is read.
    lateinit var sheets: Sheets
    // Groups five SDK stylesheet classes into one theme; the generic and cash entry sheets come
    // from their own themes in the MarketThemes call.
    val sdkTheme = MarketTheme(
      SettingScreenStyleSheet::class,
      ManualCardEntryStyleSheet::class,
      CardPresentRefundStyleSheet::class,
      PaymentPromptStylesheet::class,
      StatusStylesheet::class,
    )
    rule.setContent {
      MarketThemes(genericMarketTheme, sdkTheme, cashEntryTheme) {
        // Each stylesheet() call takes its type from the Sheets parameter it fills, so the order
        // of the arguments decides which sheet each one fetches.
        sheets = Sheets(
          MarketContext.marketStylesheet(),
          MarketContext.stylesheet(),
          MarketContext.stylesheet(),
          MarketContext.stylesheet(),
          MarketContext.stylesheet(),
          MarketContext.stylesheet(),
          MarketContext.stylesheet(),
          MarketContext.stylesheet(),
        )
      }
    }
    // Lets composition finish, so sheets has been assigned before it is returned.
    rule.waitForIdle()
    return sheets
  }

  // Light colour mode and a regular width.
  @Config(qualifiers = "w800dp")
  @Test fun screensReadEachStylesheetThroughTheThemesThatAddIt() = with(sheets()) {
    // In light mode the generic surface is white and headers are centred.
    assertEquals(Color.White, generic.backgroundSurfaceColor)
    assertEquals(MarketTextAlignment.Center, generic.headerStyle.typography.alignment)
    assertEquals(R.drawable.mpsdk_pair_reader_light, settings.devicePairingSheetStyles.readerDrawable)
    // The default devices row has a divider; the row without a divider has none.
    assertNotNull(settings.devicesRowStyles.defaultRowStyle.dividerStyle)
    assertNull(settings.devicesRowStyles.rowWithoutDividerStyle.dividerStyle)
    // Error row subtitles use the critical text colour of the Market stylesheet.
    assertEquals(
      market.colors.criticalText,
      settings.devicesListStyle.errorRowStyle.elementsStyle.subtitleColors.colorFor(),
    )
    // At 800dp wide, manual card entry reuses the Market's wide, regular numpad style as the same
    // instance.
    assertSame(market.numpadStyle[Numpad.Layout.Wide to Numpad.Size.Regular], manualCardEntry.marketNumpadStyle)
    assertEquals(market.colors.criticalFill, refund.statusBodyStyle.statusIconStyles.connectReaderTint.colorFor())
    // Two sides given are the horizontal and the vertical ones.
    val (horizontal, vertical) = market.spacings.spacing400 to 20.mdp
    // The padding repeats the same horizontal and vertical values on opposite sides.
    assertEquals(FourDimenModel.Relative(horizontal, vertical, horizontal, vertical), refund.screenPadding)
    assertEquals(R.drawable.tap_to_pay_icon_light_mode, prompt.tapToPayStyles.tapToPayDrawable)
    // The cancel button on the status screen is the Market's own large primary button style.
    assertSame(
      market.buttonStyles[ButtonStyleInputs(Button.Size.LARGE, Button.Rank.PRIMARY)],
      status.statusBodyStyles.cancelButtonStyles.cancelButtonStyle,
    )
    // The complete payment button is filled with the Market emphasis colour.
    assertEquals(market.colors.emphasisFill, cash.completePaymentButtonStyle.background.colorFor())
  }

  // Robolectric's default window, 320 dp wide, is compact.
  @Config(qualifiers = "night")
  @Test fun darkModeAndACompactWidthPickTheirOwnStyles() = with(sheets()) {
    // Night mode changes the generic surface colour and switches every pairing drawable to its
    // dark variant.
    assertEquals(Color(0xFF121212), generic.backgroundSurfaceColor)
    with(settings.devicePairingSheetStyles) {
      assertEquals(
        listOf(R.drawable.mpsdk_pair_reader_dark, R.drawable.mpsdk_pairing_success_dark, R.drawable.mpsdk_pairing_failure_dark),
        listOf(readerDrawable, successDrawable, failureDrawable),
      )
    }
    // The compact default width picks the tall, small numpad instead of the wide, regular one.
    assertSame(market.numpadStyle[Numpad.Layout.Tall to Numpad.Size.Small], manualCardEntry.marketNumpadStyle)
    with(prompt.tapToPayStyles) {
      assertEquals(R.drawable.tap_to_pay_icon_dark_mode, tapToPayDrawable)
      // Color(0) is fully transparent, so in dark mode the tap-to-pay image shows no shadow.
      assertEquals(Color(0), shadowColor)
    }
  }
}
