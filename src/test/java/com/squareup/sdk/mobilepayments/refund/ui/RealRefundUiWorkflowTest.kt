/*
 * Runs RealRefundUiWorkflow against an in-memory card reader set and a real RefundEngine, and
 * follows the screens it renders as readers connect, cards are inserted or tapped and PIN keys are
 * pressed. test starts the workflow in the test's background scope with two refunds: 5.00 on a
 * Visa ending 1111 and 2.50 on a Mastercard ending 4444. It collects every output into outputs and
 * runs pending work before it hands over the screen flow. Each reader action or key press is
 * followed by runCurrent, so the engine and the workflow settle before the current screen is read.
 */
package com.squareup.sdk.mobilepayments.refund.ui

import com.squareup.cardreader.CardBrand.MASTERCARD
import com.squareup.cardreader.CardBrand.VISA
import com.squareup.cardreaders.InMemoryCardreaders
import com.squareup.money.MoneyLocaleFormatter
import com.squareup.pinpad.dialog.PinPadOutput
import com.squareup.pinpad.dialog.PinPadOutput.PinDigitEntered
import com.squareup.pinpad.dialog.PinPadWorkflow
import com.squareup.pinpad.dialog.PinTransactionDetails
import com.squareup.protos.wire.connect.v2.common.Currency.USD
import com.squareup.protos.wire.connect.v2.common.Money
import com.squareup.sdk.mobilepayments.analytics.MobilePaymentsSdkAnalytics
import com.squareup.sdk.mobilepayments.refund.engine.RefundApiParameters
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngine
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineOutput
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineOutput.RefundCanceled
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineProperties
import com.squareup.sdk.mobilepayments.refund.ui.RefundUiWorkflowLogEvent.PinPadOutputEvent
import com.squareup.sdk.mobilepayments.refund.ui.RefundUiWorkflowLogEvent.RefundEngineOutputEvent
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.CardPresentRefundPromptScreen
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.PinEntryScreen
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.StatusScreen.GenericStatusScreen
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.StatusScreen.Glyph
import com.squareup.sdk.mobilepayments.shared.toCommonMoney
import com.squareup.textdata.TextData
import com.squareup.workflow1.renderWorkflowIn
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class RealRefundUiWorkflowTest {
  /**
   * Shared by the engine and the tests, so readers connected or cards inserted here reach the
   * engine.
   */
  private val readers = InMemoryCardreaders()
  private val engine = RefundEngine(readers)
  private val analytics = MobilePaymentsSdkAnalytics()
  private val workflow = RealRefundUiWorkflow(engine, PinPadWorkflow(), analytics, MoneyLocaleFormatter())
  /**
   * The refunds are taken in list order: the prompt asks for the Visa first, then the Mastercard.
   */
  private val refunds = listOf(
    RefundApiParameters(Money(500, USD), VISA, "1111"),
    RefundApiParameters(Money(250, USD), MASTERCARD, "4444"),
  )
  /**
   * Every engine output that the workflow emits, in order.
   */
  private val outputs = mutableListOf<RefundEngineOutput>()

  /**
   * Resolves text against the Robolectric application, so the screen text can be compared as plain
   * strings.
   */
  private fun TextData<*>.text() = evaluate(RuntimeEnvironment.getApplication()).toString()

  private fun test(block: suspend TestScope.(StateFlow<MobilePaymentsSdkScreen>) -> Unit) = runTest {
    // backgroundScope ends the render loop when the test finishes; the props stay fixed for the
    // whole run.
    val screens = renderWorkflowIn(workflow, backgroundScope, MutableStateFlow(RefundEngineProperties(Locale.US, refunds))) {
      outputs += it
    }
    // Lets the first render happen, so screens.value is a real screen when the block starts.
    runCurrent()
    block(screens)
  }

  /**
   * Sends each key to the PIN entry screen that is current at that moment; the cast fails if
   * another screen is showing.
   */
  private fun StateFlow<MobilePaymentsSdkScreen>.press(vararg keys: PinPadOutput) =
    keys.forEach { (value as PinEntryScreen).pinPadScreen.press(it) }

  /**
   * Turns "123" into three PinDigitEntered outputs: 1, 2 and 3.
   */
  private fun digits(pin: String) = pin.map { PinDigitEntered(it.digitToInt()) }.toTypedArray()

  @Test fun promptsForTheCardOrTheReaderAndFocusLossCancels() = test { screens ->
    val disconnected = screens.value as CardPresentRefundPromptScreen
    // With no reader connected, the prompt names the first card and is not ready for a tap.
    assertEquals("Reader disconnected", disconnected.title.text())
    assertEquals("Reconnect the reader to refund Visa 1111", disconnected.subtitle.text())
    assertFalse(disconnected.readyForTap)

    // Connecting a reader makes the same prompt ready and shows the 5.00 of the first refund.
    readers.connect("A")
    runCurrent()
    val prompt = screens.value as CardPresentRefundPromptScreen
    assertEquals("Tap or insert Visa 1111", prompt.title.text())
    assertEquals("Refund amount: $5.00", prompt.refundAmountTdl.text())
    assertTrue(prompt.readyForTap)

    // Another card than the one that paid: the engine's retryable error, with a retry.
    readers.insertCard("A", "5555555555554444")
    runCurrent()
    val wrongCard = screens.value as GenericStatusScreen
    // The inserted card ends in 4444, not 1111, so the error names the last four digits it
    // expects.
    assertEquals(listOf("Wrong card", "Use the card that ends in 1111.", "Try again"), listOf(wrongCard.title.text(), wrongCard.message.text(), wrongCard.retry!!.label.text()))
    assertEquals(Glyph.TRY_AGAIN to "$5.00", wrongCard.glyph to wrongCard.amount)
    // After the retry, a tap with the Visa number leads to PIN entry, because press below needs a
    // PinEntryScreen.
    wrongCard.retry!!.retryHandler()
    runCurrent()
    readers.tap("A", "4111111111111111")
    runCurrent()

    // Losing PIN focus cancels the whole refund: one RefundCanceled output and two analytics
    // events, with the PIN output logged first.
    screens.press(PinPadOutput.PinFocusLost)
    runCurrent()
    assertEquals(listOf(RefundCanceled), outputs)
    assertEquals(listOf(PinPadOutputEvent("PinFocusLost"), RefundEngineOutputEvent("RefundCanceled")), analytics.events)
  }

  @Test fun pinDigitsReachTheEngineAndTheTotalShowsWhileProcessing() = test { screens ->
    val shown = mutableListOf<MobilePaymentsSdkScreen>()
    // The collector runs unconfined, so every emitted screen is recorded at once, including the
    // processing screen that screens.value no longer holds at the end.
    backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { screens.collect { shown += it } }
    readers.connect("A")
    readers.insertCard("A", "4111111111111111")
    runCurrent()
    // The PIN pad shows the first card and the total of both refunds: 5.00 + 2.50 = 7.50.
    val pinPad = (screens.value as PinEntryScreen).pinPadScreen.props
    assertEquals("Visa 1111", pinPad.cardTitle)
    assertEquals(PinTransactionDetails.Refund(Money(750, USD).toCommonMoney()), pinPad.details)

    // Three digits are too few: the engine asks again. Cleared digits don't count.
    screens.press(*digits("123"), PinPadOutput.PinSubmitted)
    runCurrent()
    // A three-digit PIN comes back as a retry on the PIN screen.
    assertTrue((screens.value as PinEntryScreen).pinPadScreen.props.isRetry)
    // Once the four-digit PIN is taken, the workflow moves on to the card of the second refund.
    screens.press(*digits("99"), PinPadOutput.PinCleared, *digits("1234"), PinPadOutput.PinSubmitted)
    runCurrent()
    assertEquals("Tap or insert Mastercard 4444", (screens.value as CardPresentRefundPromptScreen).title.text())

    // The matching Mastercard needs its own PIN before the refunds go out.
    readers.tap("A", "5555555555554444")
    runCurrent()
    screens.press(*digits("9876"), PinPadOutput.PinSubmitted)
    runCurrent()

    // The processing screen names both cards and shows the 7.50 total before the approval replaces
    // it.
    val processing = shown.filterIsInstance<GenericStatusScreen>().first()
    assertEquals(listOf("Processing refund", "Refunding to Visa 1111, Mastercard 4444"), listOf(processing.title.text(), processing.message.text()))
    assertEquals(Glyph.LOADING to "$7.50", processing.glyph to processing.amount)
    val approved = screens.value as GenericStatusScreen
    assertEquals(Glyph.APPROVED to "Refund approved", approved.glyph to approved.title.text())
    assertEquals(listOf(RefundEngineOutput.RefundsCompleted(refunds)), outputs)
    // The second element of each sent refund is the full card number, with the Visa first.
    assertEquals(listOf("4111111111111111", "5555555555554444"), engine.refundsSent.map { it.second })
  }
}
