package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreaders.Cardreaders
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.StateLogger
import com.squareup.cdx.cardreaderpayments.tmn.toCardreaderTmnPaymentAction
import com.squareup.cdx.payment.InteractionAction
import com.squareup.cdx.payment.TmnPaymentInteractionAction
import com.squareup.cdx.payment.TmnPaymentInteractionEvent
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.asWorker
import com.squareup.workflow1.runningWorker
import dev.zacsweers.metro.Inject
import logcat.LogPriority
import logcat.logcat

/**
 * Tracks connected card readers and the current interaction, and exposes them as
 * InteractionReadiness; new interactions can be started only while idle.
 */
@Inject
class InteractionWorkflow(
  private val cardreadersWorkerFactory: CardreadersWorker.Factory,
  private val logger: StateLogger,
  private val idGenerator: ThreadsafeIdGenerator,
) : StatefulWorkflow<
  Unit,
  InteractionState,
  Unit,
  InteractionReadiness,
  >() {
  /**
   * Always starts idle with no readers; snapshots are never written, so a restored workflow also
   * starts here.
   */
  override fun initialState(
    props: Unit,
    snapshot: Snapshot?,
  ): InteractionState =
    InteractionState.Idle(Cardreaders.CardreadersState.NO_READERS, idGenerator.generateId("request"))

  override fun render(
    renderProps: Unit,
    renderState: InteractionState,
    context: RenderContext,
  ): InteractionReadiness {
    // Every branch runs this worker, so the readers reported in the readiness stay current in
    // every state.
    val cardreadersWorker = cardreadersWorkerFactory.create(scope = "cardreaders")
    when (renderState) {
      is InteractionState.Idle -> context.runningWorker(cardreadersWorker) { readers ->
        safeAction<InteractionState.Idle>("on-idle-cardreaders-state-change") { currentState ->
          state = currentState.copy(readers = readers)
        }
      }

      is InteractionState.Busy.InEmvPayment -> context.runningWorker(cardreadersWorker) { readers ->
        safeAction<InteractionState.Busy.InEmvPayment>("on-in-emv-payment-cardreaders-state-change") { currentState ->
          state = currentState.copy(readers = readers)
        }
      }

      is InteractionState.Busy.InRecord -> context.runningWorker(cardreadersWorker) { readers ->
        safeAction<InteractionState.Busy.InRecord>("on-in-record-cardreaders-state-change") { currentState ->
          state = currentState.copy(readers = readers)
        }
      }

      is InteractionState.Busy.InTmnPayment -> {
        context.runningWorker(cardreadersWorker) { readers ->
          safeAction<InteractionState.Busy.InTmnPayment>("on-in-tmn-payment-cardreaders-state-change") { currentState ->
            state = currentState.copy(readers = readers)
          }
        }
        // Caller actions are converted and passed to the child reader workflow as its props.
        context.runningWorker(renderState.interaction.actions.asWorker()) { action ->
          safeAction<InteractionState.Busy.InTmnPayment>("on-in-tmn-payment-action-received") { currentState ->
            state = currentState.copy(action = action.toCardreaderTmnPaymentAction())
          }
        }
        context.renderChild(renderState.readerWorkflow, renderState.action) { output ->
          onTmnPaymentOutput(output)
        }
      }

      is InteractionState.Busy.WaitingToStartTmnMiryo -> {
        val amountAuthorizedForTmnMiryo = renderState.miryoData.amountAuthorizedForTmnMiryo
        val maxAuthorizedAmountForTipping = renderState.miryoData.maxAuthorizedAmountForTipping
        // Events are published directly in the handler and compare against the hasAvailableReader
        // value from the render that registered it.
        context.runningWorker(cardreadersWorker) { readers ->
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
          // Storing availability here is what keeps the next update from publishing the same event
          // again.
          safeAction<InteractionState.Busy.WaitingToStartTmnMiryo>("on-miryo-cardreaders-state-change") { currentState ->
            state = currentState.copy(
              readers = readers,
              hasAvailableReader = smartReaders(readers).isNotEmpty(),
            )
          }
        }
        context.runningWorker(renderState.interaction.actions.asWorker()) { action ->
          when (action) {
            TmnPaymentInteractionAction.CancelTmnPaymentRequest,
            is InteractionAction.Cancel,
            -> {
              logcat(LogPriority.INFO) {
                // The TMN cancel request carries no sourceId, so a fixed label is logged in its
                // place.
                val sourceId = (action as? InteractionAction.Cancel)?.sourceId ?: "tmn-cancel-request"
                "cancel TMN Miryo payment because caller requested cancel (sourceId=$sourceId)"
              }
              // Cancelling keeps readers and requestWorkerKey, so the idle state continues with
              // the same reader list.
              safeAction<InteractionState.Busy.WaitingToStartTmnMiryo>("CancelAction") { currentState ->
                state = InteractionState.Idle(currentState.readers, currentState.requestWorkerKey)
              }
            }

            // Starting reuses the waiting state's interaction, reader workflow and Miryo data, so
            // the payment continues with the amounts already authorized.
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
      }

      is InteractionState.Busy.InAppleVas -> context.runningWorker(cardreadersWorker) { readers ->
        safeAction<InteractionState.Busy.InAppleVas>("on-in-apple-vas-cardreaders-state-change") { currentState ->
          state = currentState.copy(readers = readers)
        }
      }

      is InteractionState.Busy.InNfcPayload -> context.runningWorker(cardreadersWorker) { readers ->
        safeAction<InteractionState.Busy.InNfcPayload>("onCardreadersStateChange") { currentState ->
          state = currentState.copy(readers = readers)
        }
      }

      is InteractionState.Busy.InHce -> context.runningWorker(cardreadersWorker) { readers ->
        safeAction<InteractionState.Busy.InHce>("onCardreadersStateChange") { currentState ->
          state = currentState.copy(readers = readers)
        }
      }
    }

    // Only states that carry an interaction in progress expose it; Idle, WaitingToStartTmnMiryo
    // and InRecord report null.
    return InteractionReadiness(
      readers = renderState.readers,
      interaction = when (renderState) {
        is InteractionState.Busy.InTmnPayment -> renderState.interaction
        is InteractionState.Busy.InEmvPayment -> renderState.interaction
        is InteractionState.Busy.InAppleVas -> renderState.interaction
        is InteractionState.Busy.InNfcPayload -> renderState.interaction
        is InteractionState.Busy.InHce -> renderState.interaction
        is InteractionState.Idle,
        is InteractionState.Busy.WaitingToStartTmnMiryo,
        is InteractionState.Busy.InRecord,
        -> null
      },
      startInteraction = if (renderState is InteractionState.Idle) {
        { interaction ->
          context.actionSink.send(
            action("on-idle-interaction-request") {
              // This callback is offered only while rendering Idle; a busy state gives callers
              // null instead.
              startInteraction(interaction)
            }
          )
        }
      } else null
    )
  }

  /**
   * Returning null means no state survives a restore.
   */
  override fun snapshotState(state: InteractionState): Snapshot? {
    return null
  }

  companion object
}
