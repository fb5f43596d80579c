/*
 * Models the states the interaction workflow moves between. Every state carries the current reader
 * snapshot and a request-worker key. Each busy state also holds the caller-facing interaction and
 * the reader workflows running it. EMV, record, Apple VAS, NFC payload and HCE keep one workflow
 * per reader in a list. TMN keeps a single workflow, plus the action and optional miryo data that
 * drive it. The copy extension swaps in a fresh reader snapshot without the caller matching on the
 * subtype.
 */
package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreaders.Cardreaders.CardreadersState
import com.squareup.cdx.cardreaderpayments.hce.CardreaderHceWorkflow
import com.squareup.cdx.cardreaderpayments.nfc.CardreaderNfcPayloadWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentAction
import com.squareup.cdx.cardreaderpayments.tmn.CardreaderTmnPaymentWorkflow
import com.squareup.cdx.cardreaderpayments.tmn.MiryoData

/** The state of [InteractionWorkflow]: idle, or busy with one interaction and its reader workflows. */
internal sealed class InteractionState {
  abstract val readers: CardreadersState
  /**
   * Every state has this key, Idle included, so a transition into any state can pass it along
   * unchanged.
   */
  abstract val requestWorkerKey: String

  /**
   * Holds no interaction, only the reader snapshot and the key.
   */
  data class Idle(
    override val readers: CardreadersState,
    override val requestWorkerKey: String,
  ) : InteractionState()

  /**
   * Every subtype declares its own interaction field with its concrete type. Code must match the
   * subtype to reach the interaction and its workflows.
   */
  sealed class Busy : InteractionState() {
    data class InEmvPayment(
      override val readers: CardreadersState,
      val interaction: RealEmvPaymentInteraction,
      val readerWorkflows: List<CardreaderEmvPaymentWorkflow>,
      override val requestWorkerKey: String,
    ) : Busy() {
      /**
       * Has the same fields as the primary constructor with the workflow list moved last. It only
       * reorders arguments.
       */
      constructor(
        readers: CardreadersState,
        interaction: RealEmvPaymentInteraction,
        requestWorkerKey: String,
        paymentWorkflows: List<CardreaderEmvPaymentWorkflow>,
      ) : this(readers, interaction, paymentWorkflows, requestWorkerKey)
    }

    data class InRecord(
      override val readers: CardreadersState,
      val interaction: RealRecordInteraction,
      val recordWorkflows: List<CardreaderRecordWorkflow>,
      override val requestWorkerKey: String,
    ) : Busy() {
      val readerWorkflows get() = recordWorkflows
    }

    /**
     * Holds a single workflow rather than a list, together with the CardreaderTmnPaymentAction and
     * the optional MiryoData that go with it.
     */
    data class InTmnPayment(
      override val readers: CardreadersState,
      val interaction: RealTmnPaymentInteraction,
      val paymentWorkflow: CardreaderTmnPaymentWorkflow,
      val action: CardreaderTmnPaymentAction,
      val miryoData: MiryoData? = null,
      override val requestWorkerKey: String,
    ) : Busy() {
      /**
       * Singular, unlike the list-valued readerWorkflows of the other busy states.
       */
      val readerWorkflow get() = paymentWorkflow
    }

    /** The last TMN write is unconfirmed; waits for the caller to retry it or cancel. */
    data class WaitingToStartTmnMiryo(
      override val readers: CardreadersState,
      val interaction: RealTmnPaymentInteraction,
      val readerWorkflow: CardreaderTmnPaymentWorkflow,
      val miryoData: MiryoData?,
      val hasAvailableReader: Boolean,
      override val requestWorkerKey: String,
    ) : Busy()

    data class InAppleVas(
      override val readers: CardreadersState,
      val interaction: RealAppleVasInteraction,
      val appleVasWorkflow: List<CardreaderAppleVasWorkflow>,
      override val requestWorkerKey: String,
    ) : Busy() {
      val readerWorkflows get() = appleVasWorkflow
    }

    data class InNfcPayload(
      override val readers: CardreadersState,
      val interaction: RealNfcPayloadInteraction,
      val nfcPayloadWorkflow: List<CardreaderNfcPayloadWorkflow>,
      override val requestWorkerKey: String,
    ) : Busy() {
      val readerWorkflows get() = nfcPayloadWorkflow
    }

    data class InHce(
      override val readers: CardreadersState,
      val interaction: RealHceInteraction,
      val hceWorkflow: List<CardreaderHceWorkflow>,
      override val requestWorkerKey: String,
    ) : Busy() {
      val readerWorkflows get() = hceWorkflow
    }
  }
}

/** This state with [readers] in place of its own. */
internal fun InteractionState.copy(readers: CardreadersState): InteractionState = when (this) {
  is InteractionState.Idle -> copy(readers = readers)
  is InteractionState.Busy.InEmvPayment -> copy(readers = readers)
  is InteractionState.Busy.InRecord -> copy(readers = readers)
  is InteractionState.Busy.InTmnPayment -> copy(readers = readers)
  is InteractionState.Busy.WaitingToStartTmnMiryo -> copy(readers = readers)
  is InteractionState.Busy.InAppleVas -> copy(readers = readers)
  is InteractionState.Busy.InNfcPayload -> copy(readers = readers)
  is InteractionState.Busy.InHce -> copy(readers = readers)
}
