package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.CardreaderUserJourneyUtil
import com.squareup.cardreaders.Cardreaders
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.Readiness
import com.squareup.cardreaders.StateLogger
import com.squareup.cdx.cardreaderpayments.hce.CardreaderHceWorkflow
import com.squareup.cdx.cardreaderpayments.nfc.CardreaderNfcPayloadWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentAction
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentWorkflow
import com.squareup.cdx.payment.CardreaderPayments
import com.squareup.cdx.payment.InteractionEvent
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.WorkflowAction
import dev.zacsweers.metro.Inject
import kotlin.Unit
import logcat.LogPriority
import logcat.logcat

/**
 * Renders the current interaction readiness and emits no output. Entering an interaction swaps the
 * state for a Busy variant that holds that interaction's child workflows.
 */
@Inject class InteractionWorkflow(
  private val childEmvPaymentWorkflowFactory: CardreaderEmvPaymentWorkflow.Factory,
  private val childRecordWorkflowFactory: CardreaderRecordWorkflow.Factory,
  private val childTmnPaymentWorkflowFactory: CardreaderTmnPaymentWorkflow.Factory,
  private val childAppleVasWorkflowFactory: CardreaderAppleVasWorkflow.Factory,
  private val childNfcPayloadWorkflowFactory: CardreaderNfcPayloadWorkflow.Factory,
  private val childHceWorkflowFactory: CardreaderHceWorkflow.Factory,
  private val cardreaders: Cardreaders,
  private val cardreaderUserJourneyUtil: CardreaderUserJourneyUtil,
  private val logger: StateLogger,
) : StatefulWorkflow<Unit, InteractionState, Unit, InteractionReadiness>() {

  /**
   * Decide what kind of interaction to enter based on the current state; if this interaction
   * can be entered with any of the readers in the current state, set up the corresponding child
   * workflow and prepare the state to forward to it. Otherwise, report that this interaction is
   * not possible.
   */
  private fun WorkflowAction<Unit, InteractionState, Unit>.Updater.startInteraction(
    interaction: RealCardreaderInteraction
  ) {
    // Only the class name is logged, which keeps the interaction's contents out of the log.
    logcat(LogPriority.INFO) { "interaction: ${interaction::class.java.simpleName}" }

    // Only connected smart readers count, and each must be ready for this interaction and allowed
    // by its selection. Selected readers are matched by identifier, not by instance. The list
    // keeps the order of allCardreaders.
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
      // Nothing is ready, so the state is left as it was and the failure goes to the caller only
      // as a fatal event.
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

        // The frustration signal fires only on the fallback. That includes connected readers that
        // are not ready for a reason other than the three checked above, since those are also
        // reported as NotConnected.
        if (readiness == Readiness.NotReady.NotConnected) {
          cardreaderUserJourneyUtil.readerNotConnectedFrustration()
        }
        interaction.publishInteractionEvent(
          InteractionEvent.FatalError.ErrorStartingInteraction(readiness)
        )
      }

      // With one ready reader, every interaction type uses that reader, and the dipped-card check
      // is skipped even for EMV.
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
            // Each Busy state carries over the current readers and request worker key, so only the
            // interaction and its children change.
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
                // A previous failed transaction id means that transaction is cancelled before
                // anything else. Without the id, a new payment starts.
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

      interaction is RealEmvPaymentInteraction -> {
        // With several ready readers: if exactly one has a card dipped, enter the payment on it.
        // If no cards are dipped, enter the payment on all ready readers. Several dipped cards
        // are an error.
        val dippedReaders = state.readers.dippedReaders()
        // For example, two ready readers with none dipped start two child payments. One dipped
        // reader starts one child payment. Two dipped readers start none and publish
        // MultipleDippedCards.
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
            // The state is left unchanged here. Only the event reports the failure.
            logcat(LogPriority.INFO) { "multiple dipped cards, unable to enter payment" }
            interaction.publishInteractionEvent(
              InteractionEvent.FatalError.ErrorStartingInteraction(
                Readiness.NotReady.MultipleDippedCards
              )
            )
          }
        }
      }

      interaction is RealRecordInteraction -> {
          // A record runs on every ready reader at once, with one child workflow per reader.
          state = InteractionState.Busy.InRecord(
            readers = state.readers,
            interaction = interaction,
            recordWorkflows = readyReaders.map {
              childRecordWorkflowFactory.create(it.identifier, interaction)
            },
            requestWorkerKey = state.requestWorkerKey
          )
      }

      interaction is RealTmnPaymentInteraction -> {
        // A TMN payment always runs on a single reader. With several ready readers, the first in
        // allCardreaders order is used.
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

      interaction is RealAppleVasInteraction -> {
        // Apple VAS runs on every ready reader, each with its own child workflow.
        state = InteractionState.Busy.InAppleVas(
          readers = state.readers,
          interaction = interaction,
          appleVasWorkflow = readyReaders.map {
            childAppleVasWorkflowFactory.create(it.identifier, interaction)
          },
          requestWorkerKey = state.requestWorkerKey
        )
      }

      interaction is RealNfcPayloadInteraction -> {
        // NFC payload runs on every ready reader, each with its own child workflow.
        state = InteractionState.Busy.InNfcPayload(
          readers = state.readers,
          interaction = interaction,
          nfcPayloadWorkflow = readyReaders.map {
            childNfcPayloadWorkflowFactory.create(it.identifier, interaction)
          },
          requestWorkerKey = state.requestWorkerKey
        )
      }

      interaction is RealHceInteraction -> {
        // HCE runs on every ready reader, each with its own child workflow.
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
}
