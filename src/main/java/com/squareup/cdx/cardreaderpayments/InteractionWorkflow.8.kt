package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreader.HceCardReaderFeatureInput
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreader.SimpleCardReadFeatureMessage
import com.squareup.cardreader.TmnTransactionResult
import com.squareup.cardreaders.Cardreaders
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.StateLogger
import com.squareup.cdx.cardreaderpayments.hce.CardreaderHceOutput
import com.squareup.cdx.cardreaderpayments.hce.CardreaderHceWorkflow
import com.squareup.cdx.cardreaderpayments.nfc.CardreaderNfcPayloadOutput
import com.squareup.cdx.cardreaderpayments.nfc.CardreaderNfcPayloadWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentOutput
import com.squareup.cdx.cardreaderpayments.tmn.toTmnPaymentInteractionEvent
import com.squareup.cdx.payment.TmnPaymentInteractionEvent
import com.squareup.featureflags.FeatureFlagsClient
import com.squareup.featureflags.isEnabled
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.WorkflowAction
import dev.zacsweers.metro.Inject
import logcat.LogPriority
import logcat.logcat

@Inject
class InteractionWorkflow(
  private val cardreaders: Cardreaders,
  private val featureFlagsClient: FeatureFlagsClient,
  private val logger: StateLogger,
) : StatefulWorkflow<Unit, InteractionState, Unit, InteractionReadiness>() {

  private fun onTmnPaymentOutput(
    output: CardreaderTmnPaymentOutput,
  ): WorkflowAction<Unit, InteractionState, Unit> =
    safeAction<InteractionState.Busy.InTmnPayment>("onTmnOutput") { currentState ->
      logcat(LogPriority.INFO) { "child output: $output" }

      // Prefer the reader driving this payment, otherwise fall back to the only connected reader.
      val currentCardreadersState = cardreaders.currentCardreadersState
      // Set before branching so the later activeReader != null checks see the current connection.
      // It is null when the driving reader is gone and zero or several readers remain.
      currentState.interaction
        .activeReader = currentCardreadersState.allCardreaders
          .find { reader ->
            reader.identifier == currentState.readerWorkflow.identifier
          } ?: currentCardreadersState.allCardreaders.singleOrNull()

      when (output) {
        is CardreaderTmnPaymentOutput.TmnEvent -> {
          currentState.interaction
            .publishEvent(output.toTmnPaymentInteractionEvent())
          // The payment continues, so the state stays InTmnPayment after the event is published.
          state = currentState.copy()
        }

        is CardreaderTmnPaymentOutput.TmnPaymentFinished.Failed -> {
          // Miryo data from this output takes precedence over what the state already carried.
          val miryoData = output.miryoData ?: currentState.miryoData

          // Early-disconnect handling runs only with the flag on; with it off, every failure goes
          // through the normal miryo check below.
          val earlyDisconnect =
            featureFlagsClient.isEnabled(TmnSuicaReaderDisconnectRecheckBalance) &&
              isEarlyDisconnect(currentState.interaction.request.brandId, miryoData, output)
          val interactionEvent = if (earlyDisconnect) {
            // This replaces the output's own event. The last argument reports whether any smart
            // readers remain.
            TmnPaymentInteractionEvent.Result.MiryoResult.ReaderBecameUnavailableInMiryo(
              null, null,
              currentState.readers.smartReaders().isNotEmpty()
            )
          } else {
            output.toTmnPaymentInteractionEvent(miryoData)
          }
          currentState.interaction.publishEvent(interactionEvent)

          state = if (earlyDisconnect) {
            // This cast relies on earlyDisconnect being true only for a ReaderDisconnected
            // failure. Any other Failed subtype reaching here would throw ClassCastException.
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
            // The !! relies on shouldEnterMiryoState returning true only when miryoData is
            // non-null. A null here throws.
            InteractionState.Busy.WaitingToStartTmnMiryo(
              currentState.readers,
              currentState.interaction,
              currentState.readerWorkflow,
              miryoData!!,
              currentState.interaction.activeReader != null,
              currentState.requestWorkerKey
            )
          } else {
            // With no early disconnect and no miryo, the payment is over; the reader list and
            // worker key carry into Idle.
            InteractionState.Idle(
              currentState.readers,
              currentState.requestWorkerKey
            )
          }
        }

        is CardreaderTmnPaymentOutput.TmnPaymentFinished.TmnPaymentCompletion -> {
          val miryoData = output.miryoData ?: currentState.miryoData
          var isSyntheticReadErrorFromApp = false

          // Synthetic miryo data comes from buildSyntheticMiryoData after an early disconnect. A
          // card read error during that miryo ends the payment instead of re-entering miryo.
          if (miryoData?.isSynthetic == true &&
            output.transactionResult == TmnTransactionResult.TMN_RESULT_CARD_READ_ERROR
          ) {
            isSyntheticReadErrorFromApp = true
            logcat(LogPriority.INFO) {
              "Got TMN_RESULT_CARD_READ_ERROR when in miryo started by client"
            }
          }

          // Staying in miryo needs all three: miryo data from the output or state, a result that
          // maybeMiryo accepts, and no client-started read error.
          if (miryoData != null && output.transactionResult.maybeMiryo() && !isSyntheticReadErrorFromApp) {
            currentState.interaction
              .publishEvent(
                TmnPaymentInteractionEvent.Result.MiryoResult.TmnErrorInMiryo(
                  miryoData.afterWriteNotifyData.balanceBefore,
                  miryoData.afterWriteNotifyData.amount
                )
              )
            // The published error carries the balance and amount from the write notify data, so
            // the miryo retry can be shown against them.
            state = InteractionState.Busy.WaitingToStartTmnMiryo(
              currentState.readers,
              currentState.interaction,
              currentState.readerWorkflow,
              miryoData,
              currentState.interaction.activeReader != null,
              currentState.requestWorkerKey
            )
          } else {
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
              (state as InteractionState.Busy.InTmnPayment).readers,
              currentState.requestWorkerKey
            )
          }
        }

        // A canceled payment is terminal, so it never enters miryo.
        CardreaderTmnPaymentOutput.PaymentCanceled -> {
          currentState.interaction
            .publishEvent(TmnPaymentInteractionEvent.Result.TerminalResult.TmnPaymentCanceled)
          transitionToIdle()
        }
      }
    }

  private fun onAppleVasOutput(
    workflow: CardreaderAppleVasWorkflow,
    appleVasOutput: CardreaderAppleVasOutput,
  ): WorkflowAction<Unit, InteractionState, Unit> =
    safeAction<InteractionState.Busy.InAppleVas>("on-apple-vas-output") { currentState ->
      logcat(LogPriority.INFO) { "child output: $appleVasOutput" }
      // Whatever happened, cancel the payment on any other active readers.
      val readersToCancel = currentState.readerWorkflows - workflow
      // The reader that produced the output is excluded by the set subtraction. Readers no longer
      // connected are skipped by the safe call.
      readersToCancel.forEach { otherWorkflow ->
        cardreaders.currentCardreadersState.findReader(otherWorkflow.identifier)
          ?.sendMessage(PaymentFeatureMessage.CancelPayment("InteractionWorkflow.vas-cancel-other-readers"))
      }
      // Other readers are cancelled before the result is published and the state returns to Idle.
      currentState.interaction.publishResult(appleVasOutput.event)
      transitionToIdle()
    }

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
}
