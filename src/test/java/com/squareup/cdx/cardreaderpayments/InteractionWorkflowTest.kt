/*
 * Runs InteractionWorkflow as a root over in-memory card readers and checks several outputs
 * together: its rendering, which holds an InteractionReadiness per interaction kind; the events of
 * each interaction it starts; the messages each reader is sent; and the payment state that
 * PaymentStateBridge publishes. Tests connect readers, insert or tap cards through
 * InMemoryCardreaders, start interactions through the workflow's start methods, and call
 * runCurrent after each step so the workflow and its children react before anything is checked.
 * The cases cover choosing among several readers, refusals with a NotReady reason, cancels, a TMN
 * request replacing a running one, and TMN miryo recovery.
 */
package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreader.HceCardReaderFeatureInput
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreader.SimpleCardReadFeatureMessage
import com.squareup.cardreader.TmnBrandId
import com.squareup.cardreader.TmnTransactionResult
import com.squareup.cardreaders.CardreaderUserJourneyUtil
import com.squareup.cardreaders.EMoneyCard
import com.squareup.cardreaders.InMemoryCardreaders
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.Readiness
import com.squareup.cardreaders.Readiness.NotReady
import com.squareup.cardreaders.StateLoggerFactory
import com.squareup.cardreaders.logging.ReaderActivityLogger
import com.squareup.cdx.cardreaderpayments.hce.CardreaderHceWorkflow
import com.squareup.cdx.cardreaderpayments.nfc.CardreaderNfcPayloadWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.TmnTransactionIdGenerator
import com.squareup.cdx.payment.AppleVasInteractionRequest
import com.squareup.cdx.payment.CardreaderPayments.CardreaderSelection.AllCardreaders
import com.squareup.cdx.payment.CardreaderPayments.CardreaderSelection.SelectedCardreaders
import com.squareup.cdx.payment.EmvPaymentInteractionAction.ProcessAuthorization
import com.squareup.cdx.payment.EmvPaymentInteractionRequest
import com.squareup.cdx.payment.HceInteractionRequest
import com.squareup.cdx.payment.InteractionAction
import com.squareup.cdx.payment.InteractionEvent
import com.squareup.cdx.payment.InteractionEvent.FatalError.ErrorStartingInteraction
import com.squareup.cdx.payment.PaymentInteractionEvent
import com.squareup.cdx.payment.PaymentState
import com.squareup.cdx.payment.ReadNfcPayloadInteractionRequest
import com.squareup.cdx.payment.RecordInteractionRequest
import com.squareup.cdx.payment.SendNfcPayloadInteractionRequest
import com.squareup.cdx.payment.TmnPaymentInteractionAction.StartTmnPaymentInMiryo
import com.squareup.cdx.payment.TmnPaymentInteractionEvent
import com.squareup.cdx.payment.TmnPaymentInteractionEvent.Result.MiryoResult
import com.squareup.cdx.payment.TmnPaymentInteractionEvent.Result.TerminalResult
import com.squareup.cdx.payment.TmnPaymentInteractionRequest
import com.squareup.featureflags.FeatureFlagsClient
import com.squareup.pinpad.accessibility.CurrentPinEntryMode
import com.squareup.workflow1.renderWorkflowIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import squareup.spe.FelicaCard

class InteractionWorkflowTest {
  /**
   * Every child factory and the workflow itself share this instance, so a reader connected here is
   * seen by all of them.
   */
  private val readers = InMemoryCardreaders()
  /**
   * bridge.paymentState shows Idle, or the InTransaction kind of the interaction that is running.
   */
  private val bridge = PaymentStateBridge()
  private val flags = FeatureFlagsClient()
  /**
   * journey counts readerNotConnectedFrustrations; of the refusals in these tests, only the one
   * with no reader connected raises it.
   */
  private val journey = CardreaderUserJourneyUtil()
  private val workflow = InteractionWorkflow(
    CardreaderEmvPaymentWorkflow.Factory(readers),
    CardreaderRecordWorkflow.Factory(readers),
    CardreaderTmnPaymentWorkflow.Factory(readers),
    CardreaderAppleVasWorkflow.Factory(readers),
    CardreaderNfcPayloadWorkflow.Factory(readers),
    CardreaderHceWorkflow.Factory(readers),
    readers,
    bridge,
    StateLoggerFactory(),
    flags,
    TmnTransactionIdGenerator(),
    CurrentPinEntryMode(),
    journey,
    ReaderActivityLogger(),
  )

  /**
   * Puts the same readiness in all six slots. The one case where the slots differ copies this and
   * changes emvDipReady.
   */
  private fun all(readiness: Readiness) = InteractionReadiness(readiness, readiness, readiness, readiness, readiness, readiness)

  /**
   * A coroutine in scope collects into the returned list, which fills only as the test scheduler
   * runs, so callers call runCurrent before reading it.
   */
  private fun <T> Flow<T>.record(scope: CoroutineScope) = mutableListOf<T>().also { list -> scope.launch { collect { list += it } } }

  /**
   * The first runCurrent lets the rendering settle to its no-reader value before block runs.
   */
  private fun test(block: suspend TestScope.(StateFlow<InteractionReadiness>) -> Unit) = runTest {
    val rendering = renderWorkflowIn(workflow, backgroundScope, MutableStateFlow(Unit))
    runCurrent()
    block(rendering)
  }

  @Test fun emvPaymentOnTheReaderACardIsInsertedIn() = test { rendering ->
    readers.connect("A")
    readers.connect("B")
    runCurrent()
    assertEquals(all(Readiness.Ready), rendering.value)

    val payment = workflow.startEmvPaymentInteraction(EmvPaymentInteractionRequest(500), AllCardreaders)
    val events = payment.events.record(backgroundScope)
    runCurrent()
    assertEquals(all(NotReady.InPayment), rendering.value)
    assertEquals(PaymentState.InTransaction.EmvPayment, bridge.paymentState.value)
    // A's log holds exactly one message, so A is started once for the payment.
    assertEquals(PaymentFeatureMessage.StartEmvPayment(500), readers.sentTo("A").single())

    // A card in B makes B the payment's reader; A is told to stop.
    readers.insertCard("B", "4111")
    runCurrent()
    assertEquals(PaymentFeatureMessage.CancelPayment("InteractionWorkflow.emv-cancel-other-readers"), readers.sentTo("A").last())
    payment.sendAction(ProcessAuthorization(approved = true))
    runCurrent()
    // Card presence, then the auth request built from the card and the amount, then the result, in
    // that order.
    assertEquals(
      listOf(
        PaymentInteractionEvent.CardPresenceChanged(true),
        PaymentInteractionEvent.Request.EmvAuthRequest("4111;amount=500"),
        PaymentInteractionEvent.Result.Approved("4111"),
      ),
      events,
    )
    assertEquals(PaymentState.Idle, bridge.paymentState.value)
    assertEquals(all(Readiness.Ready), rendering.value)

    // The card left in B is stale: with A gone, a payment is refused for it.
    readers.disconnect("A")
    runCurrent()
    // Only emvDipReady changes; the other interaction kinds stay Ready even though the card is
    // still in B.
    assertEquals(all(Readiness.Ready).copy(emvDipReady = NotReady.StaleDippedCard), rendering.value)
    val refused = workflow.startEmvPaymentInteraction(EmvPaymentInteractionRequest(100), AllCardreaders)
    runCurrent()
    // The refusal arrives as a single ErrorStartingInteraction event, with the same NotReady
    // reason the readiness shows.
    assertEquals(ErrorStartingInteraction(NotReady.StaleDippedCard), refused.events.record(backgroundScope).also { runCurrent() }.single())

    // With other readers ready, the payment runs on them and not on the stale card.
    readers.connect("A")
    readers.connect("C")
    runCurrent()
    // B still holds its card, yet the new payment goes to A and C, and B's last message is still
    // ProcessAuthorization from the earlier payment.
    workflow.startEmvPaymentInteraction(EmvPaymentInteractionRequest(200), AllCardreaders)
    runCurrent()
    // A's log lists only the new start, so reconnecting A gives it a fresh message log.
    assertEquals(listOf(PaymentFeatureMessage.StartEmvPayment(200)), readers.sentTo("A"))
    assertEquals(readers.sentTo("A"), readers.sentTo("C"))
    assertEquals(PaymentFeatureMessage.ProcessAuthorization(true), readers.sentTo("B").last())
  }

  @Test fun requestsAreRefusedWithTheMostSpecificReason() = test { rendering ->
    fun refusal() = workflow.startRecordInteraction(RecordInteractionRequest, AllCardreaders).events.record(backgroundScope)

    // With no reader connected, the refusal and every readiness slot say NotConnected, and the
    // journey counter rises once.
    val noReader = refusal()
    runCurrent()
    assertEquals(listOf(ErrorStartingInteraction(NotReady.NotConnected)), noReader)
    assertEquals(all(NotReady.NotConnected), rendering.value)
    assertEquals(1, journey.readerNotConnectedFrustrations)

    readers.connect("A", notReady = NotReady.TmsNotCompliant)
    readers.connect("B", notReady = NotReady.LethalityNotCompliant)
    val notCompliant = refusal()
    runCurrent()
    // The refusal names B's LethalityNotCompliant, while the rendering shows A's TmsNotCompliant,
    // so the refusal and the rendering pick different reasons from the same readers.
    assertEquals(listOf(ErrorStartingInteraction(NotReady.LethalityNotCompliant)), notCompliant)
    assertEquals(all(NotReady.TmsNotCompliant), rendering.value)

    // Two inserted cards: readiness and an EMV request both say so.
    readers.connect("C")
    readers.connect("D")
    readers.insertCard("C", "4111")
    readers.insertCard("D", "5555")
    runCurrent()
    // Cards in two readers make every slot MultipleDippedCards, not only the EMV one.
    assertEquals(all(NotReady.MultipleDippedCards), rendering.value)
    val payment = workflow.startEmvPaymentInteraction(EmvPaymentInteractionRequest(100), AllCardreaders)
    runCurrent()
    assertEquals(ErrorStartingInteraction(NotReady.MultipleDippedCards), payment.events.record(backgroundScope).also { runCurrent() }.single())
    // Still 1: the later refusals happened with readers connected, so they did not count.
    assertEquals(1, journey.readerNotConnectedFrustrations)
  }

  @Test fun requestsWhileBusyAndCancels() = test { rendering ->
    readers.connect("A")
    readers.connect("B")
    runCurrent()
    val payment = workflow.startEmvPaymentInteraction(EmvPaymentInteractionRequest(500), AllCardreaders)
    val paymentEvents = payment.events.record(backgroundScope)
    runCurrent()

    // Anything but a TMN payment is refused while a payment runs.
    val record = workflow.startRecordInteraction(RecordInteractionRequest, AllCardreaders).events.record(backgroundScope)
    runCurrent()
    assertEquals(listOf(ErrorStartingInteraction(NotReady.InPayment)), record)

    // The caller cancels: both readers stop, and the payment ends once the last one has.
    payment.sendAction(InteractionAction.Cancel("caller"))
    runCurrent()
    // The caller's reason goes to the readers unchanged. The events end with a single Canceled,
    // and readiness returns to Ready.
    assertEquals(listOf(PaymentInteractionEvent.Result.Canceled), paymentEvents)
    assertEquals(PaymentFeatureMessage.CancelPayment("caller"), readers.sentTo("B").last())
    assertEquals(all(Readiness.Ready), rendering.value)

    // Cancelled out of band, a record on the selected reader ends too.
    val selected = workflow.startRecordInteraction(
      RecordInteractionRequest,
      SelectedCardreaders(listOf(readers.currentCardreadersState.allCardreaders[1])),
    ).events.record(backgroundScope)
    // allCardreaders[1] is B, as the RecordCard message sent to B shows.
    runCurrent()
    assertEquals(PaymentFeatureMessage.RecordCard, readers.sentTo("B").last())
    assertEquals(PaymentState.InTransaction.Record, bridge.paymentState.value)
    // cancelCurrentInteraction takes no reason; the event carries the workflow's own out-of-band
    // reason instead.
    workflow.cancelCurrentInteraction()
    runCurrent()
    assertEquals(listOf(InteractionEvent.Canceled("InteractionWorkflow.out-of-band-cancel")), selected)

    // A new TMN request replaces a running one.
    val first = workflow.startTmnPaymentInteraction(suica(300), AllCardreaders)
    runCurrent()
    // Starting a second TMN request while the first runs cancels the first on the readers, then
    // starts the new amount.
    val second = workflow.startTmnPaymentInteraction(suica(200), AllCardreaders)
    val secondEvents = second.events.record(backgroundScope)
    runCurrent()
    assertEquals(
      listOf(
        PaymentFeatureMessage.CancelPayment("InteractionWorkflow.new-interaction-requested"),
        PaymentFeatureMessage.StartTmnPayment(200, "client", balanceOnly = false, miryo = null),
      ),
      readers.sentTo("A").takeLast(2),
    )
    // The card starts at 1000 and is charged only the second request's 200, leaving 800.
    val card = EMoneyCard(FelicaCard(FelicaCard.FelicaBrand.FELICA_TRANSPORTATION, "idm-1"), balance = 1000)
    readers.tapFelica("A", card)
    runCurrent()
    assertEquals(800, card.balance)
    assertEquals(TmnTransactionResult.TMN_RESULT_SUCCESS, (secondEvents.last() as TerminalResult.TmnPaymentComplete).result)
    // The first request's events, collected only now, hold just its Progress; it gets no result.
    assertEquals(listOf(TmnPaymentInteractionEvent.Progress("touch card")), first.events.record(backgroundScope).also { runCurrent() })
  }

  @Test fun vasNfcAndHceTakeTheFirstReaderThatAnswers() = test {
    readers.connect("A")
    readers.connect("B")
    runCurrent()
    val vas = workflow.startAppleVasInteraction(AppleVasInteractionRequest("merchant"), AllCardreaders).events.record(backgroundScope)
    runCurrent()
    // The bridge shows AppleVas while the VAS interaction waits for a tap.
    assertEquals(PaymentState.InTransaction.AppleVas, bridge.paymentState.value)
    // The first reader tapped wins, and the other reader is cancelled with a reason that names the
    // interaction kind.
    readers.tap("B", "pass-7")
    runCurrent()
    assertEquals(listOf(InteractionEvent.ReaderData("merchant:pass-7")), vas)
    assertEquals(PaymentFeatureMessage.CancelPayment("InteractionWorkflow.vas-cancel-other-readers"), readers.sentTo("A").last())

    val read = workflow.startReadNfcPayload(ReadNfcPayloadInteractionRequest, AllCardreaders).events.record(backgroundScope)
    runCurrent()
    readers.tap("A", "tag-1")
    runCurrent()
    val send = workflow.startSendNfcPayload(SendNfcPayloadInteractionRequest("hello"), AllCardreaders).events.record(backgroundScope)
    runCurrent()
    readers.tap("B", "tag-2")
    runCurrent()
    // The read reports the tapped tag's data, while the send reports the payload it sent rather
    // than the tag.
    assertEquals(listOf(InteractionEvent.ReaderData("tag-1"), InteractionEvent.ReaderData("hello")), read + send)
    // The send was tapped on B, so A is cancelled with the NFC reason, as a
    // SimpleCardReadFeatureMessage rather than a PaymentFeatureMessage.
    assertEquals(SimpleCardReadFeatureMessage.CancelReadCard("InteractionWorkflow.nfc-cancel-other-readers"), readers.sentTo("A").last())

    val hce = workflow.startHceInteraction(HceInteractionRequest("ticket"), AllCardreaders).events.record(backgroundScope)
    runCurrent()
    readers.tap("A", "phone-reply")
    runCurrent()
    assertEquals(listOf(InteractionEvent.ReaderData("phone-reply")), hce)
    assertEquals(HceCardReaderFeatureInput.CancelHce("InteractionWorkflow.hce-cancel-other-readers"), readers.sentTo("B").last())
    // Once the HCE interaction ends, the bridge is back to Idle.
    assertEquals(PaymentState.Idle, bridge.paymentState.value)
  }

  /**
   * Every TMN test pays with Suica under client id "client", which shows up in the StartTmnPayment
   * messages.
   */
  private fun suica(amount: Long) = TmnPaymentInteractionRequest(TmnBrandId.TMN_BRAND_ID_SUICA, amount, clientId = "client")

  @Test fun tmnPaymentThroughMiryoRetries() = test { rendering ->
    readers.connect("A")
    runCurrent()
    val payment = workflow.startTmnPaymentInteraction(suica(300), AllCardreaders)
    val events = payment.events.record(backgroundScope)
    runCurrent()
    val card = EMoneyCard(FelicaCard(FelicaCard.FelicaBrand.FELICA_TRANSPORTATION, "idm-1"), balance = 1000)

    // The card leaves before the write is confirmed: the payment waits in miryo.
    readers.tapFelica("A", card, liftEarly = true)
    runCurrent()
    // TmnErrorInMiryo carries the card's balance of 1000 and the amount of 300. The payment stays
    // running and readiness stays InPayment.
    assertEquals(MiryoResult.TmnErrorInMiryo(1000, 300), events.last())
    assertEquals(all(NotReady.InPayment), rendering.value)
    assertEquals(PaymentState.InTransaction.TmnPayment, bridge.paymentState.value)

    // Another card does not resolve it; the same card shows the write landed, and is not charged twice.
    payment.sendAction(StartTmnPaymentInMiryo)
    runCurrent()
    readers.tapFelica("A", EMoneyCard(FelicaCard(FelicaCard.FelicaBrand.FELICA_TRANSPORTATION, "idm-2"), 500))
    runCurrent()
    assertEquals(MiryoResult.TmnErrorInMiryo(1000, 300), events.last())
    payment.sendAction(StartTmnPaymentInMiryo)
    runCurrent()
    // With the same IDm, the completion reports 300 charged and 700 left, and the card drops from
    // 1000 to 700 once, not twice.
    readers.tapFelica("A", card)
    runCurrent()
    val complete = events.last() as TerminalResult.TmnPaymentComplete
    assertEquals(listOf(TmnTransactionResult.TMN_RESULT_SUCCESS, 300L, 700L), listOf(complete.result, complete.amount, complete.balance))
    assertEquals(700, card.balance)
    assertEquals(all(Readiness.Ready), rendering.value)
  }

  @Test fun suicaReaderDroppingEarlyWaitsForItWithTheFlagOn() = test { rendering ->
    flags.set(TmnSuicaReaderDisconnectRecheckBalance, true)
    readers.connect("A")
    runCurrent()
    val payment = workflow.startTmnPaymentInteraction(suica(300), AllCardreaders)
    val events = payment.events.record(backgroundScope)
    runCurrent()

    readers.disconnect("A")
    runCurrent()
    assertEquals(all(NotReady.NotConnected), rendering.value)
    readers.connect("A")
    runCurrent()
    assertEquals(MiryoResult.ReaderBecameAvailableInMiryo(null, null), events.last())
    assertEquals(all(NotReady.InPayment), rendering.value)

    // The app's own miryo data cannot be checked against a card: the read error ends the payment.
    payment.sendAction(StartTmnPaymentInMiryo)
    runCurrent()
    readers.tapFelica("A", EMoneyCard(FelicaCard(FelicaCard.FelicaBrand.FELICA_TRANSPORTATION, "idm-1"), 1000))
    runCurrent()
    assertEquals(TmnTransactionResult.TMN_RESULT_CARD_READ_ERROR, (events.last() as TerminalResult.TmnPaymentComplete).result)
    // The read error ends the payment, so the bridge returns to Idle.
    assertEquals(PaymentState.Idle, bridge.paymentState.value)
  }
}
