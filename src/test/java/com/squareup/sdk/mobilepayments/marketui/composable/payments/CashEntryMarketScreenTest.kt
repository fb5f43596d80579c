/*
 * Drives the cash entry screen, drawn through CashEntryScreenFactory.Content, with typed amounts
 * and checks what it shows and what it passes to its callbacks. Every test shows 10.00 USD due in
 * a US locale. onCompletePayment appends to paid and cancel sets cancelled, so each assertion
 * reads those fields after a click.
 */
package com.squareup.sdk.mobilepayments.marketui.composable.payments

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.squareup.protos.wire.connect.v2.common.Currency
import com.squareup.protos.wire.connect.v2.common.Money
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.CancelScreen
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.CashEntryScreen
import com.squareup.workflow1.ui.ViewEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CashEntryMarketScreenTest {
  @get:Rule val rule = createComposeRule()
  /**
   * Every Money passed to onCompletePayment, in order; if it stays empty, the screen refused the
   * amount.
   */
  private val paid = mutableListOf<Money>()
  private var cancelled = false

  /** The screen for 10.00 USD due, as the factory registered for it draws it. */
  private fun show(roundingActive: Boolean = false) = rule.setContent {
    // amountWasRounded follows roundingActive, so one flag sets both.
    CashEntryScreenFactory.Content(
      CashEntryScreen(
        amountDue = Money(1000, Currency.USD),
        roundingActive = roundingActive,
        amountWasRounded = roundingActive,
        onCompletePayment = { paid += it },
        cancel = CancelScreen { cancelled = true },
        buyerLocale = Locale.US,
      ),
      ViewEnvironment(),
    )
  }

  /**
   * Replaces whatever the field holds before pressing the button, so repeated calls in one test
   * don't add to earlier digits.
   */
  private fun pay(digits: String) {
    rule.onNode(hasSetTextAction()).performTextReplacement(digits)
    rule.onNodeWithText("Complete payment").performClick()
  }

  @Test fun cashOverTheAmountDueShowsTheChangeAndIsHandedOn() {
    show()
    // Digits are typed as cents: "2000" shows as 20.00.
    rule.onNode(hasSetTextAction()).performTextInput("2000")

    rule.onNode(hasSetTextAction()).assert(hasText("20.00"))
    // 20.00 given against 10.00 due leaves 10.00 in change.
    rule.onNodeWithText("\$10.00 change back").assertExists()
    rule.onNodeWithText("Complete payment").performClick()
    assertEquals(listOf(Money(2000, Currency.USD)), paid)
    // The Back control runs the callback of the cancel screen.
    rule.onNodeWithContentDescription("Back").performClick()
    assertTrue(cancelled)
  }

  @Test fun anEmptyAmountOrOneBelowTheAmountDueIsRefused() {
    show()
    // Pressing complete with nothing typed shows an error instead of paying.
    rule.onNodeWithText("Complete payment").performClick()
    rule.onNodeWithText("Enter a cash amount.").assertExists()

    // 500 cents is 5.00, which is below the 10.00 due.
    pay("500")
    rule.onNodeWithText("Enter at least \$10.00.").assertExists()
    assertEquals(emptyList<Money>(), paid)
  }

  @Test fun withRoundingOnlyMultiplesOfFiveCentsAreTaken() {
    show(roundingActive = true)
    rule.onNodeWithText("Cash amounts are rounded to the nearest \$0.05.").assertExists()

    // 1003 cents ends in 3 and is not a multiple of 5, so it is refused; 1005 is then paid as
    // typed.
    pay("1003")
    rule.onNodeWithText("Enter an amount rounded to the nearest 5 cents.").assertExists()
    assertEquals(emptyList<Money>(), paid)
    pay("1005")
    assertEquals(listOf(Money(1005, Currency.USD)), paid)
  }
}
