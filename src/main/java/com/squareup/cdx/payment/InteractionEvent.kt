/*
 * Defines the events interactions publish to their callers, layered by sealed interfaces. General
 * events can come from any interaction, and payment events add card presence, requests and
 * results. TMN events split into progress, miryo results and terminal results. Because each layer
 * is sealed, a when over it is exhaustive without an else.
 */
package com.squareup.cdx.payment

import com.squareup.cardreader.TmnTransactionResult
import com.squareup.cardreaders.Readiness
import com.squareup.cdx.cardreaderpayments.tmn.TmnPaymentTimings

sealed interface InteractionEvent {
  /** What a record, Apple VAS, NFC payload or HCE interaction read or wrote. */
  data class ReaderData(val data: String) : InteractionEvent

  data class Canceled(val reason: String) : InteractionEvent

  sealed interface FatalError : InteractionEvent {
    data class ErrorStartingInteraction(val readiness: Readiness.NotReady) : FatalError

    data class ReaderDisconnected(val identifier: String) : FatalError
  }
}

sealed interface PaymentInteractionEvent : InteractionEvent {
  data class CardPresenceChanged(val present: Boolean) : PaymentInteractionEvent

  sealed interface Request : PaymentInteractionEvent {
    /** The card's data to authorize with the issuer; answer with a ProcessAuthorization action. */
    data class EmvAuthRequest(val cardData: String) : Request

    data object PinRequest : Request
  }

  sealed interface Result : PaymentInteractionEvent {
    data class Approved(val cardData: String) : Result

    data class Declined(val cardData: String) : Result

    data object Canceled : Result
  }
}

sealed interface TmnPaymentInteractionEvent : InteractionEvent {
  data class Progress(val message: String) : TmnPaymentInteractionEvent

  sealed interface Result : TmnPaymentInteractionEvent {
    /** The outcome of the last write is unknown; the payment can be retried with the same card. */
    sealed interface MiryoResult : Result {
      data class ReaderBecameAvailableInMiryo(
        val amountAuthorized: Long?,
        val maxAuthorizedAmountForTipping: Long?,
      ) : MiryoResult

      /**
       * Carries the same amounts as the available form, and adds smartReadersRemain.
       */
      data class ReaderBecameUnavailableInMiryo(
        val amountAuthorized: Long?,
        val maxAuthorizedAmountForTipping: Long?,
        val smartReadersRemain: Boolean,
      ) : MiryoResult

      /**
       * toTmnPaymentInteractionEvent builds this from the miryo data's AfterWriteNotifyData.
       * Either number may be null.
       */
      data class TmnErrorInMiryo(val balanceBefore: Long?, val amount: Long?) : MiryoResult
    }

    sealed interface TerminalResult : Result {
      data class TmnPaymentComplete(
        val result: TmnTransactionResult,
        val timings: TmnPaymentTimings,
        val amount: Long?,
        val balance: Long?,
        val serverId: String,
      ) : TerminalResult

      /**
       * toTmnPaymentInteractionEvent sets a transactionId only for a reader disconnect that
       * reported one. Otherwise it is null.
       */
      data class TmnPaymentFailed(val transactionId: String?) : TerminalResult

      data object TmnPaymentCanceled : TerminalResult
    }
  }
}
