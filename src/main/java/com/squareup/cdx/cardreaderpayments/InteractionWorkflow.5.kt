package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.Readiness
import com.squareup.cardreaders.StateLogger
import com.squareup.cdx.payment.InteractionAction
import com.squareup.cdx.payment.InteractionEvent
import com.squareup.cdx.payment.TmnPaymentInteraction
import com.squareup.cdx.payment.TmnPaymentInteractionAction
import com.squareup.coroutines.util.asFlow
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.WorkflowAction
import com.squareup.workflow1.asWorker
import com.squareup.workflow1.runningWorker

import dev.zacsweers.metro.Inject

import io.reactivex.subjects.BehaviorSubject

import java.util.UUID

import logcat.LogPriority
import logcat.logcat

@Inject
class InteractionWorkflow(
  private val requests: BehaviorSubject<RealCardreaderInteraction>,
  private val logger: StateLogger,
) : StatefulWorkflow<Unit, InteractionState, Unit, InteractionReadiness>() {

  companion object

  /**
   * Cancels whatever interaction the current Busy state holds, but leaves the state as it is.
   * Adding a Busy subtype needs a branch here, because the when must cover every subtype.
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

      // TMN payments get their own cancel request; every other interaction type gets the generic
      // Cancel with the same reason tag.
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

  private fun RenderContext.handleRequestsWhileBusyWorker(workerKey: String) {
    // Any request that arrives while busy is either treated as a TMN replacement or rejected.
    // Changing workerKey restarts this worker.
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

          // A fresh requestWorkerKey restarts any worker keyed on it. Because requests is a
          // BehaviorSubject, a new subscription first receives the latest request, which is the
          // TMN request just handled. The reader is only cancelled when in InTmnPayment;
          // WaitingToStartTmnMiryo has no reader yet.
          state = InteractionState.Idle(
            readers = state.readers,
            requestWorkerKey = UUID.randomUUID().toString()
          )

          // Don't publish any errors; we handled this case gracefully.
          return@safeAction
        }

        // If the interaction cannot be scheduled, publish an error.
        logcat(LogPriority.INFO) { "interaction but busy" }
        // Every rejected request reports InPayment, whatever kind of Busy state is active.
        val notReady = Readiness.NotReady.InPayment
        interaction.publishInteractionEvent(
          InteractionEvent.FatalError.ErrorStartingInteraction(notReady)
        )
      }
    }
  }

  /**
   * Precondition: state is Busy, otherwise the cast throws. The requestWorkerKey is kept, unlike
   * the TMN replacement path, so workers keyed on it keep running.
   */
  private fun WorkflowAction<Unit, InteractionState, Unit>.Updater.transitionToIdle() {
    state = InteractionState.Idle(
      readers = (state as InteractionState.Busy).readers,
      requestWorkerKey = state.requestWorkerKey
    )
  }

}
