package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.Cardreaders
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.Readiness
import com.squareup.cardreaders.StateLogger
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentOutput
import com.squareup.cdx.payment.InteractionEvent
import com.squareup.cdx.payment.PaymentInteractionEvent
import com.squareup.workflow1.StatefulWorkflow
import dev.zacsweers.metro.Inject
import logcat.LogPriority
import logcat.logcat

@Inject
internal class InteractionWorkflow(
  private val cardreaders: Cardreaders,
  private val logger: StateLogger,
) : StatefulWorkflow<Unit, InteractionState, Unit, InteractionReadiness>() {
  /**
   * This has no else branch, so a new interaction subtype fails to compile until it is mapped
   * here.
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
   * Returns the NotReady reason of type T from the first connected smart reader whose readiness
   * for this interaction kind is T. Other readers are skipped, and the result is null when none
   * match.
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

  private fun onEmvPaymentOutput(
    workflow: CardreaderEmvPaymentWorkflow,
    emvPaymentOutput: EmvCardreaderPaymentOutput,
  ) = safeAction<InteractionState.Busy.InEmvPayment>("on-emv-payment-output") { currentState ->
    logcat(LogPriority.INFO) { "child output: $emvPaymentOutput" }

    val event = emvPaymentOutput.event
    // Card presence counts only when the card was inserted or tapped, not removed. An auth or PIN
    // request also ties the interaction to the reader that sent it.
    val isConversational = when {
      event is PaymentInteractionEvent.CardPresenceChanged -> event.present
      event is PaymentInteractionEvent.Request.EmvAuthRequest -> true
      event is PaymentInteractionEvent.Request.PinRequest -> true
      else -> false
    }
    // Measured on the set before this event changes it.
    val onlyOneReader = currentState.readerWorkflows.size == 1
    if (isConversational || onlyOneReader) {
      // Make sure that the interaction has an active reader, either by picking the one from the
      // child workflow or in the case where it doesn't resolve, just picking the only known
      // reader.
      currentState.interaction.activeReader = cardreaders.currentCardreadersState.let { state ->
        state.allCardreaders
          .firstOrNull { it.identifier == workflow.identifier }
          ?: state.allCardreaders.singleOrNull()
      }
    }
    val endContainingEvent = event is InteractionEvent.FatalError ||
      event is PaymentInteractionEvent.Result
    // With readers A and B running, a PinRequest from B leaves [B] and sends A a cancel. If A
    // instead sends a Result, [B] remains, the Result is not published, and the interaction waits
    // for B.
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

    // Empty only when the last remaining reader sent an end event, which was published above.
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
      state = currentState.copy(readerWorkflows = newWorkflows)
    }
  }

  /**
   * A record event is published whatever its content, and the interaction always returns to idle
   * afterwards.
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

  private fun onTmnPaymentOutput(output: CardreaderTmnPaymentOutput) =
    safeAction<InteractionState.Busy.InTmnPayment>("on-tmn-payment-output") { currentState ->
      when (output) {
        is CardreaderTmnPaymentOutput.SmartTap -> {
          TODO()
        }
        is CardreaderTmnPaymentOutput.CardInserted -> {
          TODO()
        }
      }
    }
}
