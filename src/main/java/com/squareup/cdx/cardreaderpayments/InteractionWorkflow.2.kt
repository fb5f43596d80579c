package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreaders.Cardreaders
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.Readiness
import com.squareup.cardreaders.StateLogger
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentAction
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentInput
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentOutput
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentType
import com.squareup.cdx.cardreaderpayments.tmn.toCardreaderPaymentType
import com.squareup.cdx.payment.PaymentState
import com.squareup.coroutines.util.asFlow
import com.squareup.pinpad.accessibility.CurrentPinEntryMode
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.WorkflowAction
import com.squareup.workflow1.asWorker
import com.squareup.workflow1.renderChild
import com.squareup.workflow1.runningWorker
import dev.zacsweers.metro.Inject
import io.reactivex.subjects.BehaviorSubject

/**
 * Drives reader interactions as a state machine over InteractionState. Each state starts its own
 * readers worker, sets the shared payment state in a keyed side effect, and reports one combined
 * readiness. Idle reports the readers' readiness; every Busy state reports InPayment.
 */
@Inject
class InteractionWorkflow(
  private val cardreaders: Cardreaders,
  internal val v2PaymentState: PaymentStateBridge,
  private val currentPinEntryMode: CurrentPinEntryMode,
  private val requests: BehaviorSubject<RealCardreaderInteraction>,
  private val logger: StateLogger,
) : StatefulWorkflow<Unit, InteractionState, Unit, InteractionReadiness>() {

  companion object

  override fun render(
    renderProps: Unit,
    renderState: InteractionState,
    context: RenderContext
  ): InteractionReadiness {
    logger.onRendered(renderState)
    // Runs on every render before the state branch, so out-of-band cancel handling is active in
    // Idle and in every Busy state alike.
    context.handleOutOfBandCancelRequests()
    return when (renderState) {
      is InteractionState.Idle -> {

        // Side effects stay alive while their key keeps being rendered. Leaving Idle and coming
        // back sets PaymentState.Idle again.
        context.runningSideEffect(
            "payment-status-idle"
        ) {
          v2PaymentState.setPaymentState(PaymentState.Idle)
        }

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
        // Keyed by requestWorkerKey, so a new key starts a new subscription. A BehaviorSubject
        // replays its latest request to each new subscriber, so the key decides when that replay
        // can happen.
        context.runningWorker(
            worker = requests.asFlow().asWorker(),
            key = renderState.requestWorkerKey
        ) { request ->
          action(name = "addRequestInIdle") {
            logger.onRequestBegin(request = request, previousState = state)
            val oldState = state
            // The request is handled against the readers snapshot taken before this action. The
            // logged next state is exactly the one stored.
            oldState.handleRequest(readers = oldState.readers, request = request).let {
              logger.onRequestEnd(request = request, nextState = it)
              state = it
            }
          }
        }

        val readiness = renderState.readers.allCardreaders.combineReadiness()
            .combinedInteractionReadinessState

        // Only one inserted card is allowed at a time.
        val hasMultipleDippedCards = renderState.readers.dippedReaders().size > 1

        // One dipped reader is allowed. A count of 2 or more replaces the readiness, through
        // notConnectedOr, with MultipleDippedCards.
        if (hasMultipleDippedCards) {
          readiness.notConnectedOr(Readiness.NotReady.MultipleDippedCards)
        } else {
          readiness
        }
      }

      is InteractionState.Busy.InEmvPayment -> {
        // Reset the secure touch mode while in an EMV payment
        context.runningSideEffect(
            "secure-touch-mode-reset-worker-key"
        ) {
          currentPinEntryMode.reset()
        }
        // The key includes the request's class name. A different request type while still in
        // InEmvPayment restarts this effect. The fixed-key reset above runs only once per stay in
        // this state.
        context.runningSideEffect(
            "emv-payment-status-in-payment${renderState.interaction.request.javaClass.simpleName}"
        ) {
          emvPaymentStatusSideEffect(
              previousRenderState = renderState,
              isPaymentV2Enabled = false,
              isPaymentV3Enabled = false,
          )
        }
        // Uses the same requestWorkerKey as Idle, so the request stream follows that key across
        // Busy states.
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
        // Each child is keyed by the identity of its workflow instance. Two equal but distinct
        // instances become separate children, and a child survives renders only while the same
        // instance stays in state.
        renderState.readerWorkflows.forEach {
          context.renderChild(
              child = it,
              handler = { output -> onEmvPaymentOutput(it, output) },
              key = System.identityHashCode(it).toString()
          )
        }
        val readiness = renderState
            .readers
            .allCardreaders
            .combineReadiness()
            .combinedInteractionReadinessState
        readiness.notConnectedOr(Readiness.NotReady.InPayment)
      }

      is InteractionState.Busy.InRecord -> {
        context.runningSideEffect(
            "record-status-in-payment"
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
        context.runningSideEffect(
            "tmn-payment-status-in-payment"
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
        context.runningWorker(
            worker = renderState.interaction.actions.asFlow().asWorker(),
            key = "in-tmn-payment-action-worker"
        ) { action ->
          // pass the [CardreaderTmnPaymentAction] to be used for this
          // payment flow.
          action(name = "startInTmnPayment") {
            state = startInTmnPayment(
                action = action,
                currentState = state
            )
          }
        }

        context.renderChild(
            child = renderState.readerWorkflow,
            props =
              CardreaderTmnPaymentInput(
                  typePayment = if (renderState.miryoData != null) {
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
            handler = { tmnPaymentOutput ->
              when (tmnPaymentOutput) {
                is CardreaderTmnPaymentOutput.OnTmnPaymentAction -> {
                  action(name = "startInTmnPayment") {
                    state = startInTmnPayment(
                        action = tmnPaymentOutput,
                        currentState = state
                    )
                  }
                }

                is CardreaderTmnPaymentOutput.OnTmnPaymentTapCancelled -> {
                  action(name = "removeTmnPaymentFromState") {
                    // A tap cancel returns to Idle and keeps the current readers. If the state has
                    // already left InTmnPayment, the late output changes nothing.
                    state = when (val oldState = state) {
                      is InteractionState.Busy.InTmnPayment -> InteractionState.Idle(readers = oldState.readers)
                      else -> oldState
                    }
                  }
                }

                is CardreaderTmnPaymentOutput.OnTmnPaymentFinished -> {
                  action(name = "resolveTmnPayment") {
                    // A finished payment also returns to Idle. It is guarded the same way, so an
                    // output after a state change is ignored.
                    state = when (val oldState = state) {
                      is InteractionState.Busy.InTmnPayment -> InteractionState.Idle(
                          readers = oldState.readers
                      )

                      else -> oldState
                    }
                  }
                }
              }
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
        context.runningSideEffect(
            "tmn-waiting-to-start-miryo-status-in-payment"
        ) {
          v2PaymentState.setPaymentState(PaymentState.InTransaction.TmnPayment)
        }
        context.handleRequestsWhileBusyWorker(renderState.requestWorkerKey)
        // Captured from renderState at render time, not read from state inside the action. A
        // readers update uses the Miryo data of the render that started this worker.
        val previousBalanceBeforeWrite =
          renderState.miryoData?.afterWriteNotifyData?.balanceBefore
        val previousAmountWrittenToFelica =
          renderState.miryoData?.afterWriteNotifyData?.amount
        context.runningWorker(
            cardreaders.cardreadersState.asFlow().asWorker()
        ) { updatedReaders ->
          action(name = "updateCardreaders") {
            logger.onReadersUpdated(previousState = state, update = updatedReaders)

            // Both values must be present, for example balanceBefore and amount both non-null.
            // Then the next readers update leaves waiting for InTmnPayment, and the interaction is
            // rebuilt for the updated readers. If either is null, only the readers are replaced.
            if (previousBalanceBeforeWrite != null &&
              previousAmountWrittenToFelica != null
            ) {
              // Request, worker key and miryoData come from renderState, not from state. Keeping
              // miryoData makes the next InTmnPayment render use the Miryo payment type.
              state = InteractionState.Busy.InTmnPayment(
                  id = state.id,
                  readers = updatedReaders,
                  interaction = createTmnPaymentInteraction(
                      request = renderState.interaction.request,
                      readers = updatedReaders
                  ),
                  requestWorkerKey = renderState.requestWorkerKey,
                  miryoData = renderState.miryoData
              )
            } else {
              state = state.copy(
                  readers = updatedReaders
              )
            }
          }
        }
        context.runningWorker(
            worker = renderState.interaction.actions.asFlow().asWorker(),
            key = "cardreader-tmn-workflow-miryo-key"
        ) { action ->
          // pass the [CardreaderTmnPaymentAction] to be used for this
          // payment flow.
          action(name = "startWaitingTmnPayment") {
            state = startInTmnPayment(
                action = action,
                currentState = state
            )
          }
        }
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
          when (tmnPaymentOutput) {
            is CardreaderTmnPaymentOutput.OnTmnPaymentAction -> {
              action(name = "startInTmnPayment") {
                state = startInTmnPayment(
                    action = tmnPaymentOutput,
                    currentState = state
                )
              }
            }
            else -> WorkflowAction.noAction()
          }
        }
        val readiness = renderState
            .readers
            .allCardreaders
            .combineReadiness()
            .combinedInteractionReadinessState
        readiness.notConnectedOr(Readiness.NotReady.InPayment)
      }

      is InteractionState.Busy.InAppleVas -> {
        context.runningSideEffect(
            "apple-vas-status-in-transaction"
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
        context.runningSideEffect(
            "read-nfc-payload-status-in-transaction"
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
        context.runningSideEffect(
            "hce-status-in-transaction"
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

}
