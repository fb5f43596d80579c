/*
 * Runs each card reader interaction (EMV payment, record, TMN payment, VAS, NFC payload, HCE) as a
 * workflow state machine over InteractionState. Callers push requests through the start methods
 * into the requests subject. While Idle, the request worker hands each one to startInteraction,
 * which picks the ready, selected smart readers and moves to a Busy state holding one child
 * workflow per chosen reader. Each render branch keeps reader and request workers running, sets
 * the shared PaymentStateBridge state in a keyed side effect, renders the children and maps their
 * outputs through the on…Output actions, which publish events and return to Idle or, for TMN, to a
 * Miryo waiting state. Out-of-band cancels arrive through a shared flow and are turned into a
 * cancel action on whichever interaction is current.
 */
package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreader.HceCardReaderFeatureInput
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreader.SimpleCardReadFeatureMessage
import com.squareup.cardreader.TmnBrandId
import com.squareup.cardreader.TmnTransactionResult
import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.CardreaderUserJourneyUtil
import com.squareup.cardreaders.Cardreaders
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.Readiness
import com.squareup.cardreaders.StateLogger
import com.squareup.cardreaders.StateLoggerFactory
import com.squareup.cardreaders.logging.ReaderActivityLogger
import com.squareup.cdx.cardreaderpayments.hce.CardreaderHceOutput
import com.squareup.cdx.cardreaderpayments.hce.CardreaderHceWorkflow
import com.squareup.cdx.cardreaderpayments.nfc.CardreaderNfcPayloadOutput
import com.squareup.cdx.cardreaderpayments.nfc.CardreaderNfcPayloadWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.AfterWriteNotifyData
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentAction
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentInput
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentOutput
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentType
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.MiryoData
import com.squareup.cdx.cardreaderpayments.tmn.TmnTransactionIdGenerator
import com.squareup.cdx.cardreaderpayments.tmn.toCardreaderPaymentType
import com.squareup.cdx.cardreaderpayments.tmn.toCardreaderTmnPaymentAction
import com.squareup.cdx.cardreaderpayments.tmn.toTmnPaymentInteractionEvent
import com.squareup.cdx.payment.AppleVasInteraction
import com.squareup.cdx.payment.AppleVasInteractionRequest
import com.squareup.cdx.payment.CardreaderPayments
import com.squareup.cdx.payment.EmvPaymentInteraction
import com.squareup.cdx.payment.EmvPaymentInteractionRequest
import com.squareup.cdx.payment.HceInteraction
import com.squareup.cdx.payment.HceInteractionRequest
import com.squareup.cdx.payment.InteractionAction
import com.squareup.cdx.payment.InteractionEvent
import com.squareup.cdx.payment.PaymentInteractionEvent
import com.squareup.cdx.payment.PaymentState
import com.squareup.cdx.payment.ReadNfcPayloadInteraction
import com.squareup.cdx.payment.ReadNfcPayloadInteractionRequest
import com.squareup.cdx.payment.RecordInteraction
import com.squareup.cdx.payment.RecordInteractionRequest
import com.squareup.cdx.payment.SendNfcPayloadInteraction
import com.squareup.cdx.payment.SendNfcPayloadInteractionRequest
import com.squareup.cdx.payment.TmnPaymentInteraction
import com.squareup.cdx.payment.TmnPaymentInteractionAction
import com.squareup.cdx.payment.TmnPaymentInteractionEvent
import com.squareup.cdx.payment.TmnPaymentInteractionRequest
import com.squareup.coroutines.util.asFlow
import com.squareup.featureflags.FeatureFlagsClient
import com.squareup.featureflags.isEnabled
import com.squareup.pinpad.accessibility.CurrentPinEntryMode
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.WorkflowAction
import com.squareup.workflow1.asWorker
import com.squareup.workflow1.renderChild
import com.squareup.workflow1.runningWorker
import dev.zacsweers.metro.Inject
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import logcat.LogPriority
import logcat.logcat
import squareup.spe.FelicaCard
import squareup.spe.FelicaCard.FelicaBrand

/**
 * Runs with no props and emits no output; the rendering reports InteractionReadiness to the
 * parent.
 *
 * Drives reader interactions as a state machine over InteractionState. Each state starts its own
 * readers worker, sets the shared payment state in a keyed side effect, and reports one combined
 * readiness. Idle reports the readers' readiness; every Busy state reports InPayment.
 *
 * Tracks connected card readers and the current interaction, and exposes them as
 * InteractionReadiness; new interactions can be started only while idle.
 *
 * Each start method wraps its request in a Real interaction, pushes it into requests and hands
 * that same object back to the caller. Cancellation goes through outOfBandCancelRequests instead,
 * so it is never tied to a specific request object.
 *
 * Renders the current interaction readiness and emits no output. Entering an interaction swaps the
 * state for a Busy variant that holds that interaction's child workflows.
 */
@Inject
internal class InteractionWorkflow(
  private val childEmvPaymentWorkflowFactory: CardreaderEmvPaymentWorkflow.Factory,
  private val childRecordWorkflowFactory: CardreaderRecordWorkflow.Factory,
  private val childTmnPaymentWorkflowFactory: CardreaderTmnPaymentWorkflow.Factory,
  private val childAppleVasWorkflowFactory: CardreaderAppleVasWorkflow.Factory,
  private val childNfcPayloadWorkflowFactory: CardreaderNfcPayloadWorkflow.Factory,
  private val childHceWorkflowFactory: CardreaderHceWorkflow.Factory,
  private val cardreaders: Cardreaders,
  internal val v2PaymentState: PaymentStateBridge,
  loggerFactory: StateLoggerFactory,
  private val featureFlagsClient: FeatureFlagsClient,
  private val tmnTransactionIdGenerator: TmnTransactionIdGenerator,
  private val currentPinEntryMode: CurrentPinEntryMode,
  private val cardreaderUserJourneyUtil: CardreaderUserJourneyUtil,
  private val readerActivityLogger: ReaderActivityLogger
) : StatefulWorkflow<Unit, InteractionState, Unit, InteractionReadiness>() {
  /**
   * A BehaviorSubject replays its latest value to each new subscriber. Request workers keyed on a
   * new requestWorkerKey start a new subscription, so they can see the most recent request again.
   * Workers that keep their key keep their existing subscription and only see later requests.
   */
  private val requests = BehaviorSubject.create<RealCardreaderInteraction>()

  /**
   * Every render, reader update and request start and end is recorded through this logger.
   */
  private val logger = loggerFactory.create("PaymentWorkflow")

  /**
   * The snapshot is ignored and snapshotState returns null, so a restart always begins Idle with
   * the readers' current state and a fresh random request worker key.
   */
  override fun initialState(
    props: Unit,
    snapshot: Snapshot?
  ): InteractionState =
    InteractionState.Idle(cardreaders.currentCardreadersState, UUID.randomUUID().toString())

  /**
   * The side effects in render are keyed per state kind. A side effect runs once while its key
   * stays in the render and starts again when its branch is re-entered. So each state change
   * reruns the matching setPaymentState call exactly once.
   */
  companion object {
    const val PAYMENT_STATUS_IDLE_KEY = "payment-status-idle"
    const val EMV_PAYMENT_STATUS_IN_PAYMENT_KEY = "emv-payment-status-in-payment"
    const val TMN_PAYMENT_STATUS_IN_PAYMENT_KEY = "tmn-payment-status-in-payment"
    // This key is separate from the TMN payment key, so moving between InTmnPayment and
    // WaitingToStartTmnMiryo restarts the side effect even though both set the same TmnPayment
    // state.
    const val TMN_WAITING_TO_START_MIRYO_STATUS_IN_PAYMENT =
      "tmn-waiting-to-start-miryo-status-in-payment"
    const val RECORD_STATUS_IN_PAYMENT_KEY = "record-status-in-payment"
    const val APPLE_VAS_STATUS_IN_TRANSACTION_KEY =
      "apple-vas-status-in-transaction"
    const val READ_NFC_PAYLOAD_STATUS_IN_TRANSACTION_KEY =
      "read-nfc-payload-status-in-transaction"
    const val HCE_STATUS_IN_TRANSACTION_KEY =
      "hce-status-in-transaction"
    // This key is used only in the EMV branch, so the pin entry mode is reset once each time an
    // EMV payment state is entered.
    const val SECURE_TOUCH_MODE_RESET_WORKER_KEY =
      "secure-touch-mode-reset-worker-key"
    // This key differs from the "in-tmn-payment-action-worker" key in the InTmnPayment branch.
    // Each state therefore has its own subscription to the interaction's actions, and leaving a
    // state stops its worker.
    const val CARDREADER_TMN_WORKFLOW_MIRYO_WORKER_KEY =
      "cardreader-tmn-workflow-miryo-key"
  }

  /**
   * Carries out-of-band reader cancel requests; buffers one request so emitters don't suspend.
   */
  internal val outOfBandCancelRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

  /**
   * Returns at once. The interaction is entered only when a request worker in render receives it.
   * While Idle, startInteraction decides whether it can start. While Busy, it gets
   * ErrorStartingInteraction(InPayment), except for the TMN replacement case in
   * handleRequestsWhileBusyWorker.
   */
  fun startEmvPaymentInteraction(
    emvPaymentRequest: EmvPaymentInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): EmvPaymentInteraction {
    logcat(LogPriority.INFO) { "startPaymentInteraction: $emvPaymentRequest" }
    // The object is pushed only after it is built, and the same instance is returned. Events
    // published to it by the workflow reach the caller holding this return value.
    return RealEmvPaymentInteraction(emvPaymentRequest, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  /**
   * Follows the same path as the EMV start. With several ready readers, startInteraction enters a
   * record on all of them, and the first child to report ends it.
   */
  fun startRecordInteraction(
    recordRequest: RecordInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): RecordInteraction {
    // The request object is included in the log message.
    logcat(LogPriority.INFO) { "startRecordInteraction: $recordRequest" }
    return RealRecordInteraction(recordRequest, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  /**
   * A TMN request that arrives during a TMN payment or a Miryo wait replaces the current one
   * instead of being refused.
   */
  fun startTmnPaymentInteraction(
    tmnPaymentRequest: TmnPaymentInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): TmnPaymentInteraction {
    logcat(LogPriority.INFO) { "startPaymentInteraction: $tmnPaymentRequest" }
    // The caller keeps this instance. Its actions stream drives the TMN child through the
    // InTmnPayment and WaitingToStartTmnMiryo action workers.
    return RealTmnPaymentInteraction(tmnPaymentRequest, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  /**
   * Follows the same path as the other start methods. The VAS readiness check in
   * readinessForInteraction uses the reader's emvTapReady flag.
   */
  fun startAppleVasInteraction(
    appleVasRequest: AppleVasInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): AppleVasInteraction {
    logcat(LogPriority.INFO) { "startAppleVasInteraction: $appleVasRequest" }
    return RealAppleVasInteraction(appleVasRequest, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  /**
   * The request contents are not logged here, unlike the EMV and record starts.
   */
  fun startReadNfcPayload(
    readNfcPayloadRequest: ReadNfcPayloadInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): ReadNfcPayloadInteraction {
    logcat(LogPriority.INFO) { "startReadNfcPayload" }
    return RealReadNfcPayloadInteraction(readNfcPayloadRequest, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  /**
   * Goes through the same requests subject as every other start. No request contents are logged.
   */
  fun startSendNfcPayload(
    sendNfcPayloadRequest: SendNfcPayloadInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): SendNfcPayloadInteraction {
    logcat(LogPriority.INFO) { "startSendNfcPayload" }
    return RealSendNfcPayloadInteraction(sendNfcPayloadRequest, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  /**
   * Follows the same path as the others. With several ready readers, HCE runs on all of them until
   * one child reports.
   */
  fun startHceInteraction(
    hceInteractionRequest: HceInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): HceInteraction {
    logcat(LogPriority.INFO) { "startHceInteraction: $hceInteractionRequest" }
    return RealHceInteraction(hceInteractionRequest, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  /**
   * Emits without a target interaction. The worker started in every render turns it into
   * handleOobRequestAction, a safeAction typed on Busy, which cancels whichever interaction the
   * Busy state holds. The one-slot buffer lets emit return without waiting for a collector.
   */
  suspend fun cancelCurrentInteraction() {
    outOfBandCancelRequests.emit(Unit)
  }

  /**
   * Treats a [CardreaderTmnPaymentOutput.TmnPaymentFinished.Failed.ReaderDisconnected] of a Suica payment
   * that has no miryo data as an early disconnect.
   */
  private fun isEarlyDisconnect(
    brandId: TmnBrandId,
    miryoData: MiryoData?,
    output: CardreaderTmnPaymentOutput
  ): Boolean {
    // Example: a brand of TMN_BRAND_ID_SUICA, a ReaderDisconnected output and no miryo data gives
    // true. The same output with miryo data present gives false, and that case goes to
    // shouldEnterMiryoState instead.
    return brandId == TmnBrandId.TMN_BRAND_ID_SUICA &&
      output is CardreaderTmnPaymentOutput.TmnPaymentFinished.Failed.ReaderDisconnected &&
      miryoData == null
  }

  /**
   * Other brands with miryo data do not enter the Miryo wait. For them, a Failed output leads
   * straight to Idle.
   */
  private fun shouldEnterMiryoState(
    brandId: TmnBrandId,
    miryoData: MiryoData?
  ) = miryoData != null && brandId == TmnBrandId.TMN_BRAND_ID_SUICA

  /**
   * Called at the top of every render, so the worker keeps running across all states. A cancel is
   * never dropped just because the state changed between emit and collection.
   */
  private fun RenderContext.handleOutOfBandCancelRequests() {
    runningWorker(
      outOfBandCancelRequests.asWorker(),
      handler = { outOfBandCancelAction(this@InteractionWorkflow, it) }
    )
  }

  override fun render(
    renderProps: Unit,
    renderState: InteractionState,
    context: RenderContext
  ): InteractionReadiness {
    // Runs before any branch, so every state change shows up in the state log.
    logger.onRendered(renderState)
    context.handleOutOfBandCancelRequests()
    return when (renderState) {
      is InteractionState.Idle -> {

        // The key is constant, so Idle is set once each time this branch is entered, not on every
        // render.
        context.runningSideEffect(
            PAYMENT_STATUS_IDLE_KEY
        ) {
          v2PaymentState.setPaymentState(PaymentState.Idle)
        }

        // This worker has no key and is the same type as the reader workers in the Busy branches.
        // Workflow treats them as the same worker, so the reader subscription survives state
        // changes.
        context.runningWorker(
            cardreaders.cardreadersState.asFlow().asWorker(),
        ) { readers ->
          action(name = "updateCardreaders") {
            logger.onReadersUpdated(previousState = state, update = readers)
            state = state.copy(
                readers = readers
            )
          }
        }
        // This worker uses the same key as handleRequestsWhileBusyWorker. Entering Busy with an
        // unchanged key reuses the subscription, and only a new key, as in the TMN replacement,
        // starts a fresh one.
        context.runningWorker(
            worker = requests.asFlow().asWorker(),
            key = renderState.requestWorkerKey
        ) { request ->
          action(name = "addRequestInIdle") {
            logger.onRequestBegin(request = request, previousState = state)
            // startInteraction is applied through handleRequest to a copy of this state. The
            // result is either a Busy state, or the same Idle state after an error event has been
            // published on the request.
            val oldState = state
            oldState.handleRequest(readers = oldState.readers, request = request).let {
              logger.onRequestEnd(request = request, nextState = it)
              state = it
            }
          }
        }

        // Idle reports the readers' own combined readiness. Every Busy branch instead forces
        // InPayment through notConnectedOr.
        val readiness = renderState.readers.allCardreaders.combineReadiness()
            .combinedInteractionReadinessState

        // Only one inserted card is allowed at a time.
        val hasMultipleDippedCards = renderState.readers.dippedReaders().size > 1

        // Example: if two readers each report a dipped card, the readiness becomes
        // MultipleDippedCards through notConnectedOr. This matches the error that startInteraction
        // raises for an EMV request in the same situation.
        if (hasMultipleDippedCards) {
          readiness.notConnectedOr(Readiness.NotReady.MultipleDippedCards)
        } else {
          readiness
        }
      }

      is InteractionState.Busy.InEmvPayment -> {
        // Reset the secure touch mode while in an EMV payment
        context.runningSideEffect(
            SECURE_TOUCH_MODE_RESET_WORKER_KEY
        ) {
          currentPinEntryMode.reset()
        }
        // The key includes the request class's simple name. Moving between EMV states whose
        // requests share a class keeps the side effect running, while a request of another class
        // starts it again.
        context.runningSideEffect(
            "$EMV_PAYMENT_STATUS_IN_PAYMENT_KEY${renderState.interaction.request.javaClass.simpleName}"
        ) {
          // Both flags are fixed to false here. The helper only logs them and always sets
          // EmvPayment.
          emvPaymentStatusSideEffect(
              previousRenderState = renderState,
              isPaymentV2Enabled = false,
              isPaymentV3Enabled = false,
          )
        }
        // The key matches the Idle request worker. New requests arriving now are refused with an
        // error event unless they fall in the TMN replacement case.
        context.handleRequestsWhileBusyWorker(renderState.requestWorkerKey)
        context.runningWorker(
            cardreaders.cardreadersState.asFlow().asWorker()
        ) { updatedReaders ->
          action(name = "updateCardreaders") {
            logger.onReadersUpdated(previousState = state, update = updatedReaders)
            state = state.copy(
                readers = updatedReaders
            )
          }
        }
        // Each child is keyed by its identity hash, so every reader's child runs separately. The
        // handler captures the child instance, which lets onEmvPaymentOutput tell which reader
        // produced the output.
        renderState.readerWorkflows.forEach {
          context.renderChild(
              child = it,
              handler = { output -> onEmvPaymentOutput(it, output) },
              key = System.identityHashCode(it).toString()
          )
        }
        // The InPayment result is used whatever the readers report, unless notConnectedOr keeps
        // the readers' own not-connected state.
        val readiness = renderState
            .readers
            .allCardreaders
            .combineReadiness()
            .combinedInteractionReadinessState
        readiness.notConnectedOr(Readiness.NotReady.InPayment)
      }

      is InteractionState.Busy.InRecord -> {
        // Record has no per-request key, so the side effect runs once per entry into InRecord.
        context.runningSideEffect(
            RECORD_STATUS_IN_PAYMENT_KEY
        ) {
          v2PaymentState.setPaymentState(PaymentState.InTransaction.Record)
        }
        context.handleRequestsWhileBusyWorker(renderState.requestWorkerKey)
        context.runningWorker(
            cardreaders.cardreadersState.asFlow().asWorker()
        ) { updatedReaders ->
          action(name = "updateCardreaders") {
            logger.onReadersUpdated(previousState = state, update = updatedReaders)
            state = state.copy(
                readers = updatedReaders
            )
          }
        }
        // Record children can number more than one, since startInteraction enters a record on
        // every ready reader. Any single child's output ends the whole record.
        renderState.readerWorkflows.forEach {
          context.renderChild(
              child = it,
              handler = { output -> onRecordOutput(it, output) },
              key = System.identityHashCode(it).toString()
          )
        }
        val readiness = renderState.readers.allCardreaders.combineReadiness()
            .combinedInteractionReadinessState
        readiness.notConnectedOr(Readiness.NotReady.InPayment)
      }

      is InteractionState.Busy.InTmnPayment -> {
        // This runs again after a Miryo wait because the waiting branch uses a different key.
        context.runningSideEffect(
            TMN_PAYMENT_STATUS_IN_PAYMENT_KEY
        ) {
          v2PaymentState.setPaymentState(PaymentState.InTransaction.TmnPayment)
        }
        context.handleRequestsWhileBusyWorker(renderState.requestWorkerKey)
        context.runningWorker(
            cardreaders.cardreadersState.asFlow().asWorker()
        ) { updatedReaders ->
          action(name = "updateCardreaders") {
            logger.onReadersUpdated(previousState = state, update = updatedReaders)
            state = state.copy(
                readers = updatedReaders
            )
          }
        }
        // This key differs from the one used while waiting to start Miryo. Moving into
        // InTmnPayment starts a fresh subscription to the interaction's actions.
        // Caller actions are converted and passed to the child reader workflow as its props.
        context.runningWorker(
            worker = renderState.interaction.actions.asWorker(),
            key = "in-tmn-payment-action-worker"
        ) { action ->
          // pass the [CardreaderTmnPaymentAction] to be used for this
          // payment flow.
          safeAction<InteractionState.Busy.InTmnPayment>("on-in-tmn-payment-action-received") { currentState ->
            state = currentState.copy(action = action.toCardreaderTmnPaymentAction())
          }
        }

        // The props are rebuilt each render. An action received by the worker above changes
        // tmnPaymentAction and reaches the child as new props. This key differs from the unkeyed
        // child in the waiting branch, so switching between the two states starts the child
        // workflow anew.
        context.renderChild(
            child = renderState.readerWorkflow,
            props =
              CardreaderTmnPaymentInput(
                  typePayment = if (renderState.miryoData != null) {
                    // miryoData is only set after passing through WaitingToStartTmnMiryo, so a
                    // resumed payment runs as Miryo instead of the request's own payment type.
                    CardreaderTmnPaymentType.Miryo
                  } else {
                    renderState.interaction.request.requestType.toCardreaderPaymentType()
                  },
                  brandId = renderState.interaction.request.brandId,
                  amountToPay = renderState.interaction.request.amountAuthorized,
                  clientId = renderState.interaction.request.clientId,
                  tmnPaymentAction = renderState.action,
                  miryoData = renderState.miryoData
              ),
            key = renderState.readerWorkflow.identifier.hashCode().toString(),
            handler = { output ->
              onTmnPaymentOutput(output)
            }
        )

        val readiness = renderState
            .readers
            .allCardreaders
            .combineReadiness()
            .combinedInteractionReadinessState
        readiness.notConnectedOr(Readiness.NotReady.InPayment)
      }

      is InteractionState.Busy.WaitingToStartTmnMiryo -> {
        // The waiting state reports TmnPayment too, so the shared payment state stays in a
        // transaction during the wait.
        context.runningSideEffect(
            TMN_WAITING_TO_START_MIRYO_STATUS_IN_PAYMENT
        ) {
          v2PaymentState.setPaymentState(PaymentState.InTransaction.TmnPayment)
        }
        context.handleRequestsWhileBusyWorker(renderState.requestWorkerKey)
        // These values are nullable because the state's miryoData can be null. The events below
        // then carry null amounts.
        val amountAuthorizedForTmnMiryo = renderState.miryoData?.amountAuthorizedForTmnMiryo
        val maxAuthorizedAmountForTipping = renderState.miryoData?.maxAuthorizedAmountForTipping
        // The events are published from the handler itself, comparing each update against
        // hasAvailableReader captured at this render. Example: hasAvailableReader is false and an
        // update brings one smart reader, so ReaderBecameAvailableInMiryo is published once. The
        // action then stores true, so later updates that still have readers publish nothing.
        context.runningWorker(cardreaders.cardreadersState.asFlow().asWorker()) { readers ->
          // Tell the caller when a smart reader appears or disappears while waiting to start.
          if (!renderState.hasAvailableReader && smartReaders(readers).isNotEmpty()) {
            renderState.interaction.publishEvent(
              TmnPaymentInteractionEvent.Result.MiryoResult.ReaderBecameAvailableInMiryo(
                amountAuthorizedForTmnMiryo,
                maxAuthorizedAmountForTipping,
              )
            )
          } else if (renderState.hasAvailableReader && smartReaders(readers).isEmpty()) {
            renderState.interaction.publishEvent(
              TmnPaymentInteractionEvent.Result.MiryoResult.ReaderBecameUnavailableInMiryo(
                amountAuthorizedForTmnMiryo,
                maxAuthorizedAmountForTipping,
                false,
              )
            )
          }
          // Storing the new availability is what prevents the same appeared or disappeared event
          // from being published again on the next update.
          safeAction<InteractionState.Busy.WaitingToStartTmnMiryo>("on-miryo-cardreaders-state-change") { currentState ->
            state = currentState.copy(
              readers = readers,
              hasAvailableReader = smartReaders(readers).isNotEmpty(),
            )
          }
        }
        // This worker only exists while waiting. A cancel or start action sent before this state
        // is entered is not seen by it.
        context.runningWorker(
            worker = renderState.interaction.actions.asWorker(),
            key = CARDREADER_TMN_WORKFLOW_MIRYO_WORKER_KEY
        ) { action ->
          when (action) {
            // A cancel from either the TMN action or a generic Cancel keeps the request worker
            // key. The Idle request worker therefore continues its subscription and does not
            // replay the old request.
            TmnPaymentInteractionAction.CancelTmnPaymentRequest,
            is InteractionAction.Cancel,
            -> {
              logcat(LogPriority.INFO) {
                val sourceId = (action as? InteractionAction.Cancel)?.sourceId ?: "tmn-cancel-request"
                "cancel TMN Miryo payment because caller requested cancel (sourceId=$sourceId)"
              }
              safeAction<InteractionState.Busy.WaitingToStartTmnMiryo>("CancelAction") { currentState ->
                state = InteractionState.Idle(currentState.readers, currentState.requestWorkerKey)
              }
            }

            // The miryoData is carried into InTmnPayment, so its render builds the child props
            // with the Miryo payment type.
            TmnPaymentInteractionAction.StartTmnPaymentInMiryo ->
              safeAction<InteractionState.Busy.WaitingToStartTmnMiryo>("StartPaymentAction") { currentState ->
                state = InteractionState.Busy.InTmnPayment(
                  currentState.readers,
                  currentState.interaction,
                  currentState.readerWorkflow,
                  action.toCardreaderTmnPaymentAction(),
                  currentState.miryoData,
                  currentState.requestWorkerKey,
                )
              }
          }
        }
        // The child is rendered with a NoOp action, and all of its output is discarded. The wait
        // only ends through the actions worker above or the busy request worker.
        context.renderChild(
            child = renderState.readerWorkflow,
            props =
              CardreaderTmnPaymentInput(
                  typePayment = renderState.interaction.request.requestType.toCardreaderPaymentType(),
                  brandId = renderState.interaction.request.brandId,
                  amountToPay = renderState.interaction.request.amountAuthorized,
                  clientId = renderState.interaction.request.clientId,
                  tmnPaymentAction = CardreaderTmnPaymentAction.NoOp,
                  miryoData = renderState.miryoData
              )
        ) { tmnPaymentOutput ->
          WorkflowAction.noAction()
        }
        val readiness = renderState
            .readers
            .allCardreaders
            .combineReadiness()
            .combinedInteractionReadinessState
        readiness.notConnectedOr(Readiness.NotReady.InPayment)
      }

      is InteractionState.Busy.InAppleVas -> {
        // This sets AppleVas once per entry into the VAS state.
        context.runningSideEffect(
            APPLE_VAS_STATUS_IN_TRANSACTION_KEY
        ) {
          v2PaymentState.setPaymentState(PaymentState.InTransaction.AppleVas)
        }
        context.handleRequestsWhileBusyWorker(renderState.requestWorkerKey)
        context.runningWorker(
            cardreaders.cardreadersState.asFlow().asWorker()
        ) { updatedReaders ->
          action(name = "updateCardreaders") {
            logger.onReadersUpdated(previousState = state, update = updatedReaders)
            state = state.copy(
                readers = updatedReaders
            )
          }
        }
        // Each ready reader's VAS child is rendered. The first output cancels the others and ends
        // the interaction.
        renderState.readerWorkflows.forEach {
          context.renderChild(
              child = it,
              handler = { output -> onAppleVasOutput(it, output) },
              key = System.identityHashCode(it).toString()
          )
        }
        val readiness = renderState.readers.allCardreaders.combineReadiness()
            .combinedInteractionReadinessState
        readiness.notConnectedOr(Readiness.NotReady.InPayment)
      }

      is InteractionState.Busy.InNfcPayload -> {
        // The ReadNfcPayload state is reported for every NFC payload interaction that reaches this
        // branch.
        context.runningSideEffect(
            READ_NFC_PAYLOAD_STATUS_IN_TRANSACTION_KEY
        ) {
          v2PaymentState.setPaymentState(PaymentState.InTransaction.ReadNfcPayload)
        }
        context.handleRequestsWhileBusyWorker(renderState.requestWorkerKey)
        context.runningWorker(
            cardreaders.cardreadersState.asFlow().asWorker()
        ) { updatedReaders ->
          action(name = "updateCardreaders") {
            logger.onReadersUpdated(previousState = state, update = updatedReaders)
            state = state.copy(
                readers = updatedReaders
            )
          }
        }
        // The children are keyed by identity, so several NFC readers run side by side until one of
        // them reports.
        renderState.readerWorkflows.forEach {
          context.renderChild(
              child = it,
              handler = { output -> onNfcPayloadOutput(it, output) },
              key = System.identityHashCode(it).toString()
          )
        }
        val readiness = renderState.readers.allCardreaders.combineReadiness()
            .combinedInteractionReadinessState
        readiness.notConnectedOr(Readiness.NotReady.InPayment)
      }

      is InteractionState.Busy.InHce -> {
        // This sets Hce once per entry into the HCE state.
        context.runningSideEffect(
            HCE_STATUS_IN_TRANSACTION_KEY
        ) {
          v2PaymentState.setPaymentState(PaymentState.InTransaction.Hce)
        }
        context.handleRequestsWhileBusyWorker(renderState.requestWorkerKey)
        context.runningWorker(
            cardreaders.cardreadersState.asFlow().asWorker()
        ) { updatedReaders ->
          action(name = "updateCardreaders") {
            logger.onReadersUpdated(previousState = state, update = updatedReaders)
            state = state.copy(
                readers = updatedReaders
            )
          }
        }
        // One HCE child runs per chosen reader, and the first output ends the interaction on all
        // of them.
        renderState.readerWorkflows.forEach {
          context.renderChild(
              child = it,
              handler = { output -> onHceOutput(it, output) },
              key = System.identityHashCode(it).toString()
          )
        }
        val readiness = renderState.readers.allCardreaders.combineReadiness()
            .combinedInteractionReadinessState
        readiness.notConnectedOr(Readiness.NotReady.InPayment)
      }
    }
  }

  /**
   * Returning null means the state is never persisted. initialState always rebuilds Idle from the
   * live reader state.
   */
  override fun snapshotState(state: InteractionState): Snapshot? {
    return null
  }

  /**
   * This action does not change the state itself. It only sends a cancel action to the current
   * interaction. In WaitingToStartTmnMiryo, that action reaches the Miryo actions worker, which
   * moves to Idle.
   */
  private fun handleOobRequestAction() =
    safeAction<InteractionState.Busy>("handleOobRequestAction") { currentState ->
      val interaction: RealCardreaderInteraction = when (currentState) {
        is InteractionState.Busy.InEmvPayment -> currentState.interaction
        is InteractionState.Busy.InTmnPayment -> currentState.interaction
        is InteractionState.Busy.InRecord -> currentState.interaction
        is InteractionState.Busy.InAppleVas -> currentState.interaction
        is InteractionState.Busy.InNfcPayload -> currentState.interaction
        is InteractionState.Busy.InHce -> currentState.interaction
        is InteractionState.Busy.WaitingToStartTmnMiryo -> currentState.interaction
      }

      // TMN interactions get their own CancelTmnPaymentRequest. Every other kind gets a generic
      // Cancel with a fixed source id.
      when (interaction) {
        is RealEmvPaymentInteraction -> interaction.sendAction(
          InteractionAction.Cancel("InteractionWorkflow.out-of-band-cancel")
        )
        is RealTmnPaymentInteraction -> interaction.sendAction(
          TmnPaymentInteractionAction.CancelTmnPaymentRequest
        )
        is RealNfcPayloadInteraction -> interaction.sendAction(
          InteractionAction.Cancel("InteractionWorkflow.out-of-band-cancel")
        )
        is RealHceInteraction -> interaction.sendAction(
          InteractionAction.Cancel("InteractionWorkflow.out-of-band-cancel")
        )
        is RealAppleVasInteraction -> interaction.sendAction(
          InteractionAction.Cancel("InteractionWorkflow.out-of-band-cancel")
        )
        is RealRecordInteraction -> interaction.sendAction(
          InteractionAction.Cancel("InteractionWorkflow.out-of-band-cancel")
        )
      }
    }

  /**
   * Runs in every Busy branch with the state's request worker key. It handles requests that arrive
   * while an interaction is already in progress.
   */
  private fun RenderContext.handleRequestsWhileBusyWorker(workerKey: String) {
    runningWorker(requests.asFlow().asWorker(), workerKey) { interaction ->
      safeAction<InteractionState.Busy>("on-busy-interaction-request") { currentState ->
        if (interaction is TmnPaymentInteraction &&
          (currentState is InteractionState.Busy.InTmnPayment ||
            currentState is InteractionState.Busy.WaitingToStartTmnMiryo)
        ) {
          // If a TMN payment is in progress or waiting to be scheduled, cancel it
          val reader = (currentState as? InteractionState.Busy.InTmnPayment)
            ?.interaction
            ?.activeReader as Cardreader.Connected.ConnectedSmart?
          reader?.sendMessage(
            PaymentFeatureMessage.CancelPayment("InteractionWorkflow.new-interaction-requested")
          )

          // The new random key makes the Idle request worker start a fresh subscription to the
          // requests subject. That subscription receives the latest request, which is the TMN
          // interaction that caused this, and it then goes through startInteraction as a normal
          // Idle request.
          state = InteractionState.Idle(
            readers = state.readers,
            requestWorkerKey = UUID.randomUUID().toString()
          )

          // Don't publish any errors; we handled this case gracefully.
          return@safeAction
        }

        // If the interaction cannot be scheduled, publish an error.
        logcat(LogPriority.INFO) { "interaction but busy" }
        // The refused request gets ErrorStartingInteraction(InPayment). The current interaction
        // and its state stay as they are.
        interaction.publishInteractionEvent(
          InteractionEvent.FatalError.ErrorStartingInteraction(Readiness.NotReady.InPayment)
        )
      }
    }
  }

  /**
   * The requestWorkerKey is kept, unlike the TMN replacement path, so workers keyed on it keep
   * running.
   */
  private fun WorkflowAction<Unit, InteractionState, Unit>.Updater.transitionToIdle() {
    // Keeping the key means the Idle request worker continues the Busy subscription. The request
    // that just finished is not delivered a second time.
    state = InteractionState.Idle(
      readers = state.readers,
      requestWorkerKey = state.requestWorkerKey
    )
  }

  /**
   * Decide what kind of interaction to enter based on the current state; if this interaction
   * can be entered with any of the readers in the current state, set up the corresponding child
   * workflow and prepare the state to forward to it. Otherwise, report that this interaction is
   * not possible.
   */
  private fun WorkflowAction<Unit, InteractionState, Unit>.Updater.startInteraction(
    interaction: RealCardreaderInteraction
  ) {
    logcat(LogPriority.INFO) { "interaction: ${interaction::class.java.simpleName}" }

    // Only connected smart readers that pass the interaction's readiness check and match the
    // selection are kept. Example: with SelectedCardreaders [A], where A and B are both ready,
    // only A is kept. Matching is by identifier.
    val readyReaders = state.readers.allCardreaders
      .filterIsInstance<Cardreader.Connected.ConnectedSmart>()
      .filter { interaction.isReaderReady(it.interactionReadiness) }
      .filter {
        when (val cardreaderSelection = interaction.cardreaderSelection) {
          CardreaderPayments.CardreaderSelection.AllCardreaders -> true
          is CardreaderPayments.CardreaderSelection.SelectedCardreaders ->
            cardreaderSelection.cardreaders.map { it.identifier }.contains(it.identifier)
        }
      }

    when {
      // No reader qualifies, so the state stays as it is and only an error event is published on
      // the interaction.
      readyReaders.isEmpty() -> {
        logcat(LogPriority.INFO) { "no reader is ready for interaction" }
        // Report the most specific reason found: a stale dipped card, then lethality, then TMS,
        // and otherwise that no reader is connected.
        val readiness = state.readers.allCardreaders.firstNotNullOfOrNull { cardreader ->
          (cardreader as? Cardreader.Connected.ConnectedSmart)?.interactionReadiness
            ?.readinessForInteraction(interaction) as? Readiness.NotReady.StaleDippedCard
        }
          ?: state.readers.allCardreaders.firstNotNullOfOrNull { cardreader ->
            (cardreader as? Cardreader.Connected.ConnectedSmart)?.interactionReadiness
              ?.readinessForInteraction(interaction) as? Readiness.NotReady.LethalityNotCompliant
          }
          ?: state.readers.allCardreaders.firstNotNullOfOrNull { cardreader ->
            (cardreader as? Cardreader.Connected.ConnectedSmart)?.interactionReadiness
              ?.readinessForInteraction(interaction) as? Readiness.NotReady.TmsNotCompliant
          }
          ?: Readiness.NotReady.NotConnected

        // Only the plain NotConnected case is recorded as a user-journey frustration. The more
        // specific reasons are not.
        if (readiness == Readiness.NotReady.NotConnected) {
          cardreaderUserJourneyUtil.readerNotConnectedFrustration()
        }
        interaction.publishInteractionEvent(
          InteractionEvent.FatalError.ErrorStartingInteraction(readiness)
        )
      }

      // With exactly one ready reader, every interaction kind is entered on that reader alone,
      // including EMV whatever its dipped-card state.
      readyReaders.size == 1 -> {
        logcat(LogPriority.INFO) { "enter interaction on only ready reader" }
        val readerId = readyReaders.first().identifier
        when (interaction) {
          is RealEmvPaymentInteraction -> {
            val childEmvPaymentWorkflow =
              childEmvPaymentWorkflowFactory.create(
                reader = readerId,
                realEmvPaymentInteraction = interaction
              )
            state = InteractionState.Busy.InEmvPayment(
              readers = state.readers,
              interaction = interaction,
              requestWorkerKey = state.requestWorkerKey,
              paymentWorkflows = listOf(childEmvPaymentWorkflow)
            )
          }

          is RealTmnPaymentInteraction -> {
            val childPaymentWorkflow = childTmnPaymentWorkflowFactory.create(readerId)
            state = InteractionState.Busy.InTmnPayment(
              readers = state.readers,
              interaction = interaction,
              paymentWorkflow = childPaymentWorkflow,
              action = interaction.request.previousFailedTransactionId?.let {
                CardreaderTmnPaymentAction.CancelPreviousFailedTransaction(
                  it,
                  interaction.request.previousFailedClientId
                )
              } ?: CardreaderTmnPaymentAction.StartTmnPayment,
              requestWorkerKey = state.requestWorkerKey
            )
          }

          is RealRecordInteraction -> {
            state = InteractionState.Busy.InRecord(
              readers = state.readers,
              interaction = interaction,
              recordWorkflows = listOf(
                childRecordWorkflowFactory.create(readerId, interaction)
              ),
              requestWorkerKey = state.requestWorkerKey
            )
          }

          is RealAppleVasInteraction -> {
            state = InteractionState.Busy.InAppleVas(
              readers = state.readers,
              interaction = interaction,
              appleVasWorkflow = listOf(
                childAppleVasWorkflowFactory.create(readerId, interaction)
              ),
              requestWorkerKey = state.requestWorkerKey
            )
          }

          is RealNfcPayloadInteraction -> {
            state = InteractionState.Busy.InNfcPayload(
              readers = state.readers,
              interaction = interaction,
              nfcPayloadWorkflow = listOf(
                childNfcPayloadWorkflowFactory.create(readerId, interaction)
              ),
              requestWorkerKey = state.requestWorkerKey
            )
          }

          is RealHceInteraction -> {
            state = InteractionState.Busy.InHce(
              readers = state.readers,
              interaction = interaction,
              hceWorkflow = listOf(
                childHceWorkflowFactory.create(readerId, interaction)
              ),
              requestWorkerKey = state.requestWorkerKey
            )
          }
        }
      }

      // The remaining branches handle two or more ready readers, one per interaction kind.
      interaction is RealEmvPaymentInteraction -> {
        // With several ready readers: if exactly one has a card dipped, enter the payment on it.
        // If no cards are dipped, enter the payment on all ready readers. Several dipped cards
        // are an error.
        val dippedReaders = state.readers.dippedReaders().filter { it in readyReaders }
        // Example: three ready readers with none dipped enter the payment on all three. With one
        // dipped, the payment runs on that one. With two dipped, MultipleDippedCards is reported
        // and the state stays Idle.
        when (dippedReaders.size) {
          0 -> {
            logcat(LogPriority.INFO) { "no readers are dipped, enter payment on all ready readers" }
            val childEmvPaymentWorkflows = readyReaders.map {
              childEmvPaymentWorkflowFactory.create(it.identifier, interaction)
            }
            state = InteractionState.Busy.InEmvPayment(
              readers = state.readers,
              interaction = interaction,
              requestWorkerKey = state.requestWorkerKey,
              paymentWorkflows = childEmvPaymentWorkflows
            )
          }

          1 -> {
            logcat(LogPriority.INFO) { "enter payment on only dipped" }
            val readerId = dippedReaders.first().identifier
            val childEmvPaymentWorkflow = childEmvPaymentWorkflowFactory.create(
              reader = readerId,
              realEmvPaymentInteraction = interaction
            )
            state = InteractionState.Busy.InEmvPayment(
              readers = state.readers,
              interaction = interaction,
              requestWorkerKey = state.requestWorkerKey,
              paymentWorkflows = listOf(childEmvPaymentWorkflow)
            )
          }

          else -> {
            logcat(LogPriority.INFO) { "multiple dipped cards, unable to enter payment" }
            interaction.publishInteractionEvent(
              InteractionEvent.FatalError.ErrorStartingInteraction(
                Readiness.NotReady.MultipleDippedCards
              )
            )
          }
        }
      }

      // A record runs on every ready reader. onRecordOutput later cancels the rest when the first
      // one reports.
      interaction is RealRecordInteraction -> {
          state = InteractionState.Busy.InRecord(
            readers = state.readers,
            interaction = interaction,
            recordWorkflows = readyReaders.map {
              childRecordWorkflowFactory.create(it.identifier, interaction)
            },
            requestWorkerKey = state.requestWorkerKey
          )
      }

      // TMN never runs on several readers. The first ready reader in the list is taken, and the
      // action is chosen as in the single-reader case.
      interaction is RealTmnPaymentInteraction -> {
        val childPaymentWorkflow = childTmnPaymentWorkflowFactory.create(readyReaders.first().identifier)
        state = InteractionState.Busy.InTmnPayment(
          readers = state.readers,
          interaction = interaction,
          paymentWorkflow = childPaymentWorkflow,
          action = interaction.request.previousFailedTransactionId?.let {
            CardreaderTmnPaymentAction.CancelPreviousFailedTransaction(
              it,
              interaction.request.previousFailedClientId
            )
          } ?: CardreaderTmnPaymentAction.StartTmnPayment,
          requestWorkerKey = state.requestWorkerKey
        )
      }

      // VAS runs on every ready reader, and onAppleVasOutput cancels the rest after the first
      // output.
      interaction is RealAppleVasInteraction -> {
        state = InteractionState.Busy.InAppleVas(
          readers = state.readers,
          interaction = interaction,
          appleVasWorkflow = readyReaders.map {
            childAppleVasWorkflowFactory.create(it.identifier, interaction)
          },
          requestWorkerKey = state.requestWorkerKey
        )
      }

      // NFC payload reads run on every ready reader, and the first output cancels the others' card
      // reads.
      interaction is RealNfcPayloadInteraction -> {
        state = InteractionState.Busy.InNfcPayload(
          readers = state.readers,
          interaction = interaction,
          nfcPayloadWorkflow = readyReaders.map {
            childNfcPayloadWorkflowFactory.create(it.identifier, interaction)
          },
          requestWorkerKey = state.requestWorkerKey
        )
      }

      // HCE runs on every ready reader until one child reports.
      interaction is RealHceInteraction -> {
        state = InteractionState.Busy.InHce(
          readers = state.readers,
          interaction = interaction,
          hceWorkflow = readyReaders.map {
            childHceWorkflowFactory.create(it.identifier, interaction)
          },
          requestWorkerKey = state.requestWorkerKey
        )
      }

      else -> logcat(LogPriority.INFO) { "unknown state with interaction: ${interaction::class.java.simpleName}" +
        " and readers ${state.readers.allCardreaders}" }
    }
  }

  /**
   * Picks the readiness flag the interaction depends on. The VAS interaction checks emvTapReady,
   * and the readiness is then type-checked for specific NotReady reasons by the callers.
   */
  private fun readinessForInteraction(
    interactionReadiness: InteractionReadiness,
    interaction: RealCardreaderInteraction,
  ) = when (interaction) {
    is RealEmvPaymentInteraction -> interactionReadiness.emvDipReady
    is RealRecordInteraction -> interactionReadiness.recordReady
    is RealTmnPaymentInteraction -> interactionReadiness.tmnTapReady
    is RealAppleVasInteraction -> interactionReadiness.emvTapReady
    is RealNfcPayloadInteraction -> interactionReadiness.readNfcPayloadReady
    is RealHceInteraction -> interactionReadiness.hceReadiness
  }

  /**
   * Scans the readers in order and skips any that are not connected smart. It returns the first
   * readiness for the interaction that is of type T, or null when none is.
   */
  private inline fun <reified T : Readiness.NotReady> extractReadinessReason(
    cardreadersState: Cardreaders.CardreadersState,
    interaction: RealCardreaderInteraction,
  ): T? {
    return cardreadersState.allCardreaders
      .firstNotNullOfOrNull {
        val interactionReadiness = (it as? Cardreader.Connected.ConnectedSmart)
          ?.interactionReadiness ?: return@firstNotNullOfOrNull null
        readinessForInteraction(interactionReadiness, interaction) as? T
      }
  }

  /**
   * Routes one EMV child's output. A conversational event narrows the payment to the emitting
   * child. An end event removes that child, and its result is shown to the caller only when it was
   * the last child. Example: with children A, B and C, a card inserted on A leaves only A and
   * cancels B and C. If B instead reports a Result, B is dropped and cancelled silently, and A and
   * C keep running.
   */
  private fun onEmvPaymentOutput(
    workflow: CardreaderEmvPaymentWorkflow,
    emvPaymentOutput: EmvCardreaderPaymentOutput,
  ) = safeAction<InteractionState.Busy.InEmvPayment>("on-emv-payment-output") { currentState ->
    logcat(LogPriority.INFO) { "child output: $emvPaymentOutput" }

    val event = emvPaymentOutput.event
    // A card-presence change counts only when the card is present. A removal is passed through
    // without narrowing the set of children.
    val isConversational = when {
      event is PaymentInteractionEvent.CardPresenceChanged -> event.present
      event is PaymentInteractionEvent.Request.EmvAuthRequest -> true
      event is PaymentInteractionEvent.Request.PinRequest -> true
      else -> false
    }
    val onlyOneReader = currentState.readerWorkflows.size == 1
    // The active reader is looked up in the live reader state by the child's identifier. If that
    // fails, it falls back to the single known reader, and it becomes null when there are zero or
    // several.
    if (isConversational || onlyOneReader) {
      // Make sure that the interaction has an active reader, either by picking the one from the
      // child workflow or in the case where it doesn't resolve, just picking the only known
      // reader.
      currentState.interaction.activeReader = cardreaders.currentCardreadersState.let { readers ->
        readers.allCardreaders
          .firstOrNull { it.identifier == workflow.identifier }
          ?: readers.allCardreaders.singleOrNull()
      }
    }
    // FatalError and Result both end the emitting child's part in the payment, whether they report
    // success or failure.
    val endContainingEvent = event is InteractionEvent.FatalError ||
      event is PaymentInteractionEvent.Result
    // A conversational event wins over an end event when both could apply, because it is checked
    // first.
    val newWorkflows = when {
      isConversational -> listOf(workflow)
      endContainingEvent -> {
        // The child that ended the interaction no longer takes part in it.
        currentState.readerWorkflows - workflow
      }
      else -> currentState.readerWorkflows
    }

    // Always allow non-ending events to bubble up, pass through end events only when exactly
    // one reader workflow is running.
    val sendEvent = !endContainingEvent || onlyOneReader
    if (sendEvent) {
      currentState.interaction.publishEvent(event)
    }

    // An empty list means the last child has finished, and its end event has already been
    // published because onlyOneReader was true.
    if (newWorkflows.isEmpty()) {
      logcat(LogPriority.INFO) { "payment completed" }
      transitionToIdle()
    } else {
      // Cancel all other reader workflows that are no longer part of the interaction.
      currentState.readerWorkflows.minus(newWorkflows).forEach { inactiveWorkflow ->
        findReader(cardreaders.currentCardreadersState, inactiveWorkflow.identifier)
          ?.sendMessage(
            PaymentFeatureMessage.CancelPayment("InteractionWorkflow.emv-cancel-other-readers")
          )
      }
      // Only the surviving children are kept. Children removed here stop being rendered on the
      // next pass.
      state = currentState.copy(readerWorkflows = newWorkflows)
    }
  }

  /**
   * Every record output is final. Example: with records on A and B, an output from A cancels B's
   * payment, publishes A's event and returns to Idle.
   */
  private fun onRecordOutput(
    workflow: CardreaderRecordWorkflow,
    recordOutput: CardreaderRecordOutput,
  ) = safeAction<InteractionState.Busy.InRecord>("on-record-output") { currentState ->
    logcat(LogPriority.INFO) { "child output: $recordOutput" }

    // Records deliver a single event, after which the interaction ends.
    currentState.readerWorkflows.minus(workflow).forEach { inactiveWorkflow ->
      findReader(cardreaders.currentCardreadersState, inactiveWorkflow.identifier)
        ?.sendMessage(
          PaymentFeatureMessage.CancelPayment("InteractionWorkflow.record-cancel-other-readers")
        )
    }

    currentState.interaction.publishEvent(recordOutput.event)
    transitionToIdle()
  }

  /**
   * Handles the single TMN child's output. Events are passed through unchanged. A failure or a
   * completion with miryo data can move to the Miryo wait, and everything else ends in Idle.
   */
  private fun onTmnPaymentOutput(
    output: CardreaderTmnPaymentOutput,
  ): WorkflowAction<Unit, InteractionState, Unit> =
    safeAction<InteractionState.Busy.InTmnPayment>("onTmnOutput") { currentState ->
      logcat(LogPriority.INFO) { "child output: $output" }

      // Prefer the reader driving this payment, otherwise fall back to the only connected reader.
      val currentCardreadersState = cardreaders.currentCardreadersState
      // activeReader is set before any event is published. The Miryo-wait transitions below read
      // it to decide whether a reader is available.
      currentState.interaction
        .activeReader = currentCardreadersState.allCardreaders
          .find { reader ->
            reader.identifier == currentState.readerWorkflow.identifier
          } ?: currentCardreadersState.allCardreaders.singleOrNull()

      when (output) {
        is CardreaderTmnPaymentOutput.TmnEvent -> {
          currentState.interaction
            .publishEvent(output.toTmnPaymentInteractionEvent())
          // The state is left equal to the current one, so the TMN child keeps running with the
          // same props.
          state = currentState.copy()
        }

        is CardreaderTmnPaymentOutput.TmnPaymentFinished.Failed -> {
          // Miryo data from the output takes priority. Otherwise, data carried over from an
          // earlier wait is reused.
          val miryoData = output.miryoData ?: currentState.miryoData

          // The early-disconnect handling only applies when the feature flag is on. With the flag
          // off, the output's own event is published.
          val earlyDisconnect =
            featureFlagsClient.isEnabled(TmnSuicaReaderDisconnectRecheckBalance) &&
              isEarlyDisconnect(currentState.interaction.request.brandId, miryoData, output)
          val interactionEvent = if (earlyDisconnect) {
            // The amounts are null because no miryo data exists yet. The last argument reports
            // whether any smart reader is still in the state.
            TmnPaymentInteractionEvent.Result.MiryoResult.ReaderBecameUnavailableInMiryo(
              null, null,
              currentState.readers.smartReaders().isNotEmpty()
            )
          } else {
            output.toTmnPaymentInteractionEvent(miryoData)
          }
          currentState.interaction.publishEvent(interactionEvent)

          state = if (earlyDisconnect) {
            // The cast holds because earlyDisconnect can only be true for a ReaderDisconnected
            // output. Its transaction id feeds buildSyntheticMiryoData.
            val transactionId = (output as CardreaderTmnPaymentOutput.TmnPaymentFinished.Failed.ReaderDisconnected).transactionId
            InteractionState.Busy.WaitingToStartTmnMiryo(
              currentState.readers,
              currentState.interaction,
              currentState.readerWorkflow,
              buildSyntheticMiryoData(currentState.interaction.request.brandId, transactionId),
              currentState.readers.smartReaders().isNotEmpty(),
              currentState.requestWorkerKey
            )
          } else if (shouldEnterMiryoState(currentState.interaction.request.brandId, miryoData)) {
            // The non-null assertion holds because shouldEnterMiryoState returned true, which
            // requires miryoData to be non-null.
            InteractionState.Busy.WaitingToStartTmnMiryo(
              currentState.readers,
              currentState.interaction,
              currentState.readerWorkflow,
              miryoData!!,
              currentState.interaction.activeReader != null,
              currentState.requestWorkerKey
            )
          } else {
            InteractionState.Idle(
              currentState.readers,
              currentState.requestWorkerKey
            )
          }
        }

        is CardreaderTmnPaymentOutput.TmnPaymentFinished.TmnPaymentCompletion -> {
          val miryoData = output.miryoData ?: currentState.miryoData
          // A card read error during a Miryo wait that this class started with synthetic data is
          // not treated as Miryo. It falls through to a terminal completion.
          var isSyntheticReadErrorFromApp = false

          if (miryoData?.isSynthetic == true &&
            output.transactionResult == TmnTransactionResult.TMN_RESULT_CARD_READ_ERROR
          ) {
            isSyntheticReadErrorFromApp = true
            logcat(LogPriority.INFO) {
              "Got TMN_RESULT_CARD_READ_ERROR when in miryo started by client"
            }
          }

          // Example: a completion with miryo data present, a result that maybeMiryo accepts and no
          // synthetic read error publishes TmnErrorInMiryo with the stored balance before and
          // amount, then waits again. Otherwise the completion is terminal.
          if (miryoData != null && output.transactionResult.maybeMiryo() && !isSyntheticReadErrorFromApp) {
            currentState.interaction
              .publishEvent(
                TmnPaymentInteractionEvent.Result.MiryoResult.TmnErrorInMiryo(
                  miryoData.afterWriteNotifyData.balanceBefore,
                  miryoData.afterWriteNotifyData.amount
                )
              )
            state = InteractionState.Busy.WaitingToStartTmnMiryo(
              currentState.readers,
              currentState.interaction,
              currentState.readerWorkflow,
              miryoData,
              currentState.interaction.activeReader != null,
              currentState.requestWorkerKey
            )
          } else {
            // All completion fields are forwarded as given, and the request worker key is kept on
            // the way to Idle.
            currentState.interaction
              .publishEvent(
                TmnPaymentInteractionEvent.Result.TerminalResult.TmnPaymentComplete(
                  output.transactionResult,
                  output.paymentTimings,
                  output.amount,
                  output.balance,
                  output.serverId
                )
              )
            state = InteractionState.Idle(
              currentState.readers,
              currentState.requestWorkerKey
            )
          }
        }

        // A cancellation is terminal. It publishes TmnPaymentCanceled and keeps the request worker
        // key.
        CardreaderTmnPaymentOutput.PaymentCanceled -> {
          currentState.interaction
            .publishEvent(TmnPaymentInteractionEvent.Result.TerminalResult.TmnPaymentCanceled)
          transitionToIdle()
        }
      }
    }

  /**
   * Any VAS output is final. The other readers' payments are cancelled before the result is
   * published and the state returns to Idle.
   */
  private fun onAppleVasOutput(
    workflow: CardreaderAppleVasWorkflow,
    appleVasOutput: CardreaderAppleVasOutput,
  ): WorkflowAction<Unit, InteractionState, Unit> =
    safeAction<InteractionState.Busy.InAppleVas>("on-apple-vas-output") { currentState ->
      logcat(LogPriority.INFO) { "child output: $appleVasOutput" }
      // Whatever happened, cancel the payment on any other active readers.
      val readersToCancel = currentState.readerWorkflows - workflow
      // Readers are looked up in the live state. A reader that has since disconnected is skipped
      // through the null-safe call.
      readersToCancel.forEach { otherWorkflow ->
        cardreaders.currentCardreadersState.findReader(otherWorkflow.identifier)
          ?.sendMessage(PaymentFeatureMessage.CancelPayment("InteractionWorkflow.vas-cancel-other-readers"))
      }
      currentState.interaction.publishResult(appleVasOutput.event)
      transitionToIdle()
    }

  /**
   * Every NFC payload output ends the interaction. Other readers get CancelReadCard rather than a
   * payment cancel.
   */
  private fun onNfcPayloadOutput(
    workflow: CardreaderNfcPayloadWorkflow,
    nfcPayloadOutput: CardreaderNfcPayloadOutput,
  ): WorkflowAction<Unit, InteractionState, Unit> =
    safeAction<InteractionState.Busy.InNfcPayload>("onNfcPayloadOutput") { currentState ->
      // Cancel the card read on any other active readers.
      val readersToCancel = currentState.readerWorkflows - workflow
      readersToCancel.forEach { otherWorkflow ->
        cardreaders.currentCardreadersState.findReader(otherWorkflow.identifier)
          ?.sendMessage(SimpleCardReadFeatureMessage.CancelReadCard("InteractionWorkflow.nfc-cancel-other-readers"))
      }
      currentState.interaction.publishNfcPayloadResult(nfcPayloadOutput.event)
      transitionToIdle()
    }

  /**
   * Every HCE output ends the interaction. Other readers get CancelHce.
   */
  private fun onHceOutput(
    workflow: CardreaderHceWorkflow,
    hceOutput: CardreaderHceOutput,
  ): WorkflowAction<Unit, InteractionState, Unit> =
    safeAction<InteractionState.Busy.InHce>("onHceOutput") { currentState ->
      // Cancel HCE on any other active readers.
      val readersToCancel = currentState.readerWorkflows - workflow
      readersToCancel.forEach { otherWorkflow ->
        cardreaders.currentCardreadersState.findReader(otherWorkflow.identifier)
          ?.sendMessage(HceCardReaderFeatureInput.CancelHce("InteractionWorkflow.hce-cancel-other-readers"))
      }
      currentState.interaction.publishResult(hceOutput.event)
      transitionToIdle()
    }

  // Returns null when there is no previous transaction id to build the data from.
  private fun buildSyntheticMiryoData(tmnBrandId: TmnBrandId, tid: String?): MiryoData? {
    // A null transaction id produces no synthetic data. The Miryo wait is still entered, with null
    // miryo data.
    if (tid == null) return null

    // A new Miryo transaction id is generated on each call.
    val miryoTransactionId = tmnTransactionIdGenerator.generateMiryoTransactionId()

    val felicaBrand = tmnBrandId.toFelicaBrand()
    // The disconnected transaction's id is used as the card's idm, together with the brand mapped
    // from the request.
    val felicaCard =
      FelicaCard(
        brand = felicaBrand,
        idm = tid
      )

    // The encoded card becomes the authentication result data. The result code and data version
    // number are fixed at -1.
    val notifyData = AfterWriteNotifyData(
      resultCode = -1,
      dataVersionNo = -1,
      felicaAuthenticationResultData = felicaCard.encode()
    )

    // The data built here asks for protected transaction info.
    return MiryoData(
      afterWriteNotifyData = notifyData,
      miryoTransactionId = miryoTransactionId,
      shouldGetProtectedTransactionInfo = true
    )
  }

  /**
   * Maps a [TmnBrandId] to its corresponding [FelicaBrand] for use in synthetic
   * miryo data construction. Returns [FelicaBrand.UNKNOWN] for unsupported brand IDs.
   */
  private fun TmnBrandId.toFelicaBrand(): FelicaBrand =
    when (this) {
      TmnBrandId.TMN_BRAND_ID_SUICA -> FelicaBrand.FELICA_TRANSPORTATION
      TmnBrandId.TMN_BRAND_ID_ID -> FelicaBrand.FELICA_ID
      TmnBrandId.TMN_BRAND_ID_QUICPAY -> FelicaBrand.FELICA_QP
      else -> FelicaBrand.UNKNOWN
    }

  /**
   * The emitted Unit carries nothing. Every cancel leads to the same action.
   */
  private fun outOfBandCancelAction(
    workflow: InteractionWorkflow,
    @Suppress("UNUSED_PARAMETER") request: Unit,
  ) = workflow.handleOobRequestAction()

  /**
   * Without the JvmName, this extension compiles to the same JVM signature as the two-argument
   * readinessForInteraction, taking an InteractionReadiness and a RealCardreaderInteraction, and
   * the two would clash.
   */
  @JvmName("readinessForInteractionOf")
  private fun InteractionReadiness.readinessForInteraction(interaction: RealCardreaderInteraction) =
    readinessForInteraction(this, interaction)

  /** Runs [startInteraction] for [request] on this state with [readers] and returns the result. */
  private fun InteractionState.handleRequest(
    readers: Cardreaders.CardreadersState,
    request: RealCardreaderInteraction,
  ): InteractionState =
    action("handleRequest") { startInteraction(request) }.applyTo(Unit, copy(readers = readers)).first

  /** Reports the EMV payment; the v2 and v3 payment flags are passed along but change nothing here. */
  private fun emvPaymentStatusSideEffect(
    previousRenderState: InteractionState.Busy.InEmvPayment,
    isPaymentV2Enabled: Boolean,
    isPaymentV3Enabled: Boolean,
  ) {
    // The full request is logged each time the EMV side effect starts.
    logcat(LogPriority.INFO) { "EMV payment status: ${previousRenderState.interaction.request} (v2=$isPaymentV2Enabled, v3=$isPaymentV3Enabled)" }
    v2PaymentState.setPaymentState(PaymentState.InTransaction.EmvPayment)
  }
}
