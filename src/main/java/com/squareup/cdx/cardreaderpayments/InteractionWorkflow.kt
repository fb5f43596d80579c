package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreaders.CardreaderUserJourneyUtil
import com.squareup.cardreaders.Cardreaders
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.StateLoggerFactory
import com.squareup.cardreaders.logging.ReaderActivityLogger
import com.squareup.cdx.cardreaderpayments.hce.CardreaderHceWorkflow
import com.squareup.cdx.cardreaderpayments.nfc.CardreaderNfcPayloadWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.TmnTransactionIdGenerator
import com.squareup.featureflags.FeatureFlagsClient
import com.squareup.pinpad.accessibility.CurrentPinEntryMode
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow

import dev.zacsweers.metro.Inject
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID
import kotlin.Unit
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Runs with no props and emits no output; the rendering reports InteractionReadiness to the
 * parent.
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
     * Holds the latest interaction request and replays it to each new subscriber, so a request
     * sent before subscription is still seen.
     */
    private val requests = BehaviorSubject.create<RealCardreaderInteraction>()

    /**
     * Entries are tagged "PaymentWorkflow", not this class's name.
     */
    private val logger = loggerFactory.create("PaymentWorkflow")

    /**
     * The snapshot is ignored, so a restore always starts Idle rather than resuming an
     * interaction. Each start takes the current reader state and a fresh random UUID string.
     */
    override fun initialState(
        props: Unit,
        snapshot: Snapshot?
    ): InteractionState =
        InteractionState.Idle(cardreaders.currentCardreadersState, UUID.randomUUID().toString())

    companion object {
        const val PAYMENT_STATUS_IDLE_KEY = "payment-status-idle"
        const val EMV_PAYMENT_STATUS_IN_PAYMENT_KEY = "emv-payment-status-in-payment"
        const val TMN_PAYMENT_STATUS_IN_PAYMENT_KEY = "tmn-payment-status-in-payment"
        const val TMN_WAITING_TO_START_MIRYO_STATUS_IN_PAYMENT =
            "tmn-waiting-to-start-miryo-status-in-payment"
        const val RECORD_STATUS_IN_PAYMENT_KEY = "record-status-in-payment"
        const val APPLE_VAS_STATUS_IN_TRANSACTION_KEY =
            "apple-vas-status-in-transaction"
        const val READ_NFC_PAYLOAD_STATUS_IN_TRANSACTION_KEY =
            "read-nfc-payload-status-in-transaction"
        const val HCE_STATUS_IN_TRANSACTION_KEY =
            "hce-status-in-transaction"
        const val SECURE_TOUCH_MODE_RESET_WORKER_KEY =
            "secure-touch-mode-reset-worker-key"
        const val CARDREADER_TMN_WORKFLOW_MIRYO_WORKER_KEY =
            "cardreader-tmn-workflow-miryo-key"
    }

    /**
     * Carries out-of-band reader cancel requests; buffers one request so emitters don't suspend.
     */
    internal val outOfBandCancelRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
