package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreader.TmnBrandId
import com.squareup.cardreaders.CardreaderUserJourneyUtil
import com.squareup.cardreaders.Cardreaders
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.StateLogger
import com.squareup.cardreaders.StateLoggerFactory
import com.squareup.cardreaders.logging.ReaderActivityLogger
import com.squareup.cdx.cardreaderpayments.hce.CardreaderHceWorkflow
import com.squareup.cdx.cardreaderpayments.nfc.CardreaderNfcPayloadWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.AfterWriteNotifyData
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.MiryoData
import com.squareup.cdx.cardreaderpayments.tmn.TmnTransactionIdGenerator
import com.squareup.featureflags.FeatureFlagsClient
import com.squareup.pinpad.accessibility.CurrentPinEntryMode
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import dev.zacsweers.metro.Inject
import kotlin.Unit
import squareup.spe.FelicaCard
import squareup.spe.FelicaCard.FelicaBrand

@Inject
internal class InteractionWorkflow(
  private val childEmvPaymentWorkflowFactory: CardreaderEmvPaymentWorkflow.Factory,
  private val childRecordWorkflowFactory: CardreaderRecordWorkflow.Factory,
  private val childTmnPaymentWorkflowFactory: CardreaderTmnPaymentWorkflow.Factory,
  private val childAppleVasWorkflowFactory: CardreaderAppleVasWorkflow.Factory,
  private val childNfcPayloadWorkflowFactory: CardreaderNfcPayloadWorkflow.Factory,
  private val childHceWorkflowFactory: CardreaderHceWorkflow.Factory,
  private val cardreaders: Cardreaders,
  val v2PaymentState: PaymentStateBridge,
  loggerFactory: StateLoggerFactory,
  private val featureFlagsClient: FeatureFlagsClient,
  private val tmnTransactionIdGenerator: TmnTransactionIdGenerator,
  private val currentPinEntryMode: CurrentPinEntryMode,
  private val cardreaderUserJourneyUtil: CardreaderUserJourneyUtil,
  private val readerActivityLogger: ReaderActivityLogger
) : StatefulWorkflow<Unit, InteractionState, Unit, InteractionReadiness>() {

  /**
   * The logger is keyed to this instance's runtime class.
   */
  private val logger: StateLogger = loggerFactory.create(this::class)

  // Returns null when there is no previous transaction id to build the data from.
  private fun buildSyntheticMiryoData(tmnBrandId: TmnBrandId, tid: String?): MiryoData? {
    if (tid == null) return null

    // A new miryo transaction id is generated on every call, even for a repeated tid. It comes
    // after the null check, so a null tid uses up no id.
    val miryoTransactionId = tmnTransactionIdGenerator.generateMiryoTransactionId()

    // Brands without a mapping become UNKNOWN rather than failing, so data is still built.
    val felicaBrand = tmnBrandId.toFelicaBrand()
    // The previous transaction id becomes the card's idm, so it is the only per-call value inside
    // the encoded authentication data.
    val felicaCard =
      FelicaCard(
        brand = felicaBrand,
        idm = tid
      )

    // Both numeric fields are fixed at -1 for every synthetic result.
    val notifyData = AfterWriteNotifyData(
      resultCode = -1,
      dataVersionNo = -1,
      felicaAuthenticationResultData = felicaCard.encode()
    )

    // Synthetic data always asks for protected transaction info.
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
   * No snapshot is written, so a restored workflow starts from its initial state.
   */
  override fun snapshotState(state: InteractionState): Snapshot? = null

  companion object
}
