package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreader.TmnBrandId
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.StateLogger
import com.squareup.cardreaders.logging.ReaderActivityLogger
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentOutput
import com.squareup.cdx.cardreaderpayments.tmn.MiryoData
import com.squareup.cdx.payment.AppleVasInteraction
import com.squareup.cdx.payment.AppleVasInteractionRequest
import com.squareup.cdx.payment.CardreaderPayments
import com.squareup.cdx.payment.EmvPaymentInteraction
import com.squareup.cdx.payment.EmvPaymentInteractionRequest
import com.squareup.cdx.payment.HceInteraction
import com.squareup.cdx.payment.HceInteractionRequest
import com.squareup.cdx.payment.ReadNfcPayloadInteraction
import com.squareup.cdx.payment.ReadNfcPayloadInteractionRequest
import com.squareup.cdx.payment.RecordInteraction
import com.squareup.cdx.payment.RecordInteractionRequest
import com.squareup.cdx.payment.SendNfcPayloadInteraction
import com.squareup.cdx.payment.SendNfcPayloadInteractionRequest
import com.squareup.cdx.payment.TmnPaymentInteraction
import com.squareup.cdx.payment.TmnPaymentInteractionRequest
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.asWorker
import com.squareup.workflow1.runningWorker
import dev.zacsweers.metro.Inject
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.flow.MutableSharedFlow
import logcat.LogPriority
import logcat.logcat

/**
 * Each start method wraps its request in a Real interaction, pushes it into requests and hands
 * that same object back to the caller. Cancellation goes through outOfBandCancelRequests instead,
 * so it is never tied to a specific request object.
 */
@Inject
public class InteractionWorkflow(
  private val readerActivityLogger: ReaderActivityLogger,
  private val requests: BehaviorSubject<RealCardreaderInteraction>,
  private val outOfBandCancelRequests: MutableSharedFlow<Unit>,
  private val logger: StateLogger,
) : StatefulWorkflow<Unit, InteractionState, Unit, InteractionReadiness>() {

  fun startEmvPaymentInteraction(
    emvPaymentInteraction: EmvPaymentInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): EmvPaymentInteraction {
    logcat(LogPriority.INFO) { "startPaymentInteraction: $emvPaymentInteraction" }
    // onNext runs before the return, so subscribers of requests may begin acting on the
    // interaction before the caller holds it. Because requests is a BehaviorSubject, a late
    // subscriber still receives the latest interaction.
    return RealEmvPaymentInteraction(emvPaymentInteraction, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  fun startRecordInteraction(
    recordInteraction: RecordInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): RecordInteraction {
    logcat(LogPriority.INFO) { "startRecordInteraction: $recordInteraction" }
    return RealRecordInteraction(recordInteraction, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  fun startTmnPaymentInteraction(
    tmnPaymentInteraction: TmnPaymentInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): TmnPaymentInteraction {
    logcat(LogPriority.INFO) { "startPaymentInteraction: $tmnPaymentInteraction" }
    return RealTmnPaymentInteraction(tmnPaymentInteraction, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  fun startAppleVasInteraction(
    appleVasInteraction: AppleVasInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): AppleVasInteraction {
    logcat(LogPriority.INFO) { "startAppleVasInteraction: $appleVasInteraction" }
    return RealAppleVasInteraction(appleVasInteraction, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  fun startReadNfcPayload(
    readNfcPayloadRequest: ReadNfcPayloadInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): ReadNfcPayloadInteraction {
    logcat(LogPriority.INFO) { "startReadNfcPayload" }
    return RealReadNfcPayloadInteraction(readNfcPayloadRequest, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  fun startSendNfcPayload(
    sendNfcPayloadRequest: SendNfcPayloadInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): SendNfcPayloadInteraction {
    logcat(LogPriority.INFO) { "startSendNfcPayload" }
    return RealSendNfcPayloadInteraction(sendNfcPayloadRequest, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  fun startHceInteraction(
    hceInteractionRequest: HceInteractionRequest,
    cardreaderSelection: CardreaderPayments.CardreaderSelection
  ): HceInteraction {
    logcat(LogPriority.INFO) { "startHceInteraction: $hceInteractionRequest" }
    return RealHceInteraction(hceInteractionRequest, cardreaderSelection, readerActivityLogger)
      .also { requests.onNext(it) }
  }

  /**
   * Carries no target. Whatever interaction the workflow is handling when this arrives is the one
   * outOfBandCancelAction applies to.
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
    // All three must hold. Non-Suica brands never count as early, and a Suica disconnect that
    // carries miryo data is left to shouldEnterMiryoState instead.
    return brandId == TmnBrandId.TMN_BRAND_ID_SUICA &&
      output is CardreaderTmnPaymentOutput.TmnPaymentFinished.Failed.ReaderDisconnected &&
      miryoData == null
  }

  /**
   * For Suica this is the opposite case to isEarlyDisconnect on miryoData: with data present the
   * flow goes to the miryo state rather than being treated as an early disconnect.
   */
  private fun shouldEnterMiryoState(
    brandId: TmnBrandId,
    miryoData: MiryoData?
  ) = miryoData != null && brandId == TmnBrandId.TMN_BRAND_ID_SUICA

  /**
   * Must be called on every render for the worker to stay subscribed. Each emission becomes one
   * outOfBandCancelAction.
   */
  private fun RenderContext.handleOutOfBandCancelRequests() {
    runningWorker(
      outOfBandCancelRequests.asWorker(),
      handler = { outOfBandCancelAction(this@InteractionWorkflow, it) }
    )
  }

}
