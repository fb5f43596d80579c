/*
 * Runs one TMN e-money payment or balance check on a single reader as a child workflow.
 * toCardreaderTmnPaymentAction maps the caller's actions to a CardreaderTmnPaymentAction, and that
 * action belongs to the props the workflow starts with. start turns the action into the messages
 * to send. toOutput turns reader answers into progress, canceled, completed or failed outputs, and
 * an unconfirmed write yields MiryoData for a retry. toTmnPaymentInteractionEvent maps each output
 * to the event for the caller.
 */
package com.squareup.cdx.cardreaderpayments.tmn

import com.squareup.cardreader.CardreaderAnswer
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreader.TmnBrandId
import com.squareup.cardreader.TmnTransactionResult
import com.squareup.cardreaders.Cardreaders
import com.squareup.cdx.cardreaderpayments.CardreaderChildWorkflow
import com.squareup.cdx.payment.InteractionAction
import com.squareup.cdx.payment.TmnPaymentInteractionAction
import com.squareup.cdx.payment.TmnPaymentInteractionEvent
import com.squareup.cdx.payment.TmnPaymentInteractionEvent.Result.MiryoResult
import com.squareup.cdx.payment.TmnPaymentInteractionEvent.Result.TerminalResult
import com.squareup.cdx.payment.TmnRequestType

/**
 * toCardreaderPaymentType never yields Miryo; only Payment and CheckBalance come from a request
 * type.
 */
enum class CardreaderTmnPaymentType { Payment, CheckBalance, Miryo }

fun TmnRequestType.toCardreaderPaymentType() = when (this) {
  TmnRequestType.PAYMENT -> CardreaderTmnPaymentType.Payment
  TmnRequestType.CHECK_BALANCE -> CardreaderTmnPaymentType.CheckBalance
}

/** What the TMN reader workflow is to do now; a new action replaces the previous one. */
sealed class CardreaderTmnPaymentAction {
  data object StartTmnPayment : CardreaderTmnPaymentAction()

  data class CancelPreviousFailedTransaction(val transactionId: String, val clientId: String?) :
    CardreaderTmnPaymentAction()

  data object CancelTmnPayment : CardreaderTmnPaymentAction()

  data object NoOp : CardreaderTmnPaymentAction()
}

/**
 * Both cancel forms become CancelTmnPayment, and the cancel's sourceId is dropped.
 * CancelPreviousFailedTransaction and NoOp never result from a caller action here.
 */
fun TmnPaymentInteractionAction.toCardreaderTmnPaymentAction() = when (this) {
  TmnPaymentInteractionAction.CancelTmnPaymentRequest, is InteractionAction.Cancel ->
    CardreaderTmnPaymentAction.CancelTmnPayment
  TmnPaymentInteractionAction.StartTmnPaymentInMiryo -> CardreaderTmnPaymentAction.StartTmnPayment
}

/**
 * typePayment picks the balance-only flag or the miryo data in the start message. tmnPaymentAction
 * picks which messages start sends.
 */
data class CardreaderTmnPaymentInput(
  val typePayment: CardreaderTmnPaymentType,
  val brandId: TmnBrandId,
  val amountToPay: Long,
  val clientId: String,
  val tmnPaymentAction: CardreaderTmnPaymentAction,
  val miryoData: MiryoData?,
)

sealed class CardreaderTmnPaymentOutput {
  data class TmnEvent(val message: String) : CardreaderTmnPaymentOutput()

  sealed class TmnPaymentFinished : CardreaderTmnPaymentOutput() {
    sealed class Failed : TmnPaymentFinished() {
      /**
       * Both failure kinds expose miryoData, so it can be read without matching.
       * ReaderDisconnected always reports null.
       */
      abstract val miryoData: MiryoData?

      /** The card left before the write was confirmed. */
      data class WriteUnconfirmed(override val miryoData: MiryoData) : Failed()

      data class ReaderDisconnected(val transactionId: String?) : Failed() {
        override val miryoData: MiryoData? get() = null
      }
    }

    data class TmnPaymentCompletion(
      val miryoData: MiryoData?,
      val transactionResult: TmnTransactionResult,
      val paymentTimings: TmnPaymentTimings,
      val amount: Long?,
      val balance: Long?,
      val serverId: String,
    ) : TmnPaymentFinished()
  }

  data object PaymentCanceled : CardreaderTmnPaymentOutput()
}

/**
 * The miryoData argument decides a failure's event, not the output's own data. With the argument,
 * any failure, even ReaderDisconnected, becomes TmnErrorInMiryo. Without it, even WriteUnconfirmed
 * becomes TmnPaymentFailed, which carries a transaction id only for ReaderDisconnected.
 */
fun CardreaderTmnPaymentOutput.toTmnPaymentInteractionEvent(miryoData: MiryoData? = null): TmnPaymentInteractionEvent =
  when (this) {
    is CardreaderTmnPaymentOutput.TmnEvent -> TmnPaymentInteractionEvent.Progress(message)
    is CardreaderTmnPaymentOutput.TmnPaymentFinished.Failed -> if (miryoData != null) {
      // Either number can be null, since AfterWriteNotifyData defaults both to null.
      MiryoResult.TmnErrorInMiryo(miryoData.afterWriteNotifyData.balanceBefore, miryoData.afterWriteNotifyData.amount)
    } else {
      TerminalResult.TmnPaymentFailed((this as? CardreaderTmnPaymentOutput.TmnPaymentFinished.Failed.ReaderDisconnected)?.transactionId)
    }
    is CardreaderTmnPaymentOutput.TmnPaymentFinished.TmnPaymentCompletion ->
      TerminalResult.TmnPaymentComplete(transactionResult, paymentTimings, amount, balance, serverId)
    CardreaderTmnPaymentOutput.PaymentCanceled -> TerminalResult.TmnPaymentCanceled
  }

/**
 * A TMN (e-money) payment on one reader, driven by the action in its props: starts, retries in
 * miryo, cancels a previous failed transaction first, or cancels.
 */
class CardreaderTmnPaymentWorkflow(
  identifier: String,
  cardreaders: Cardreaders,
) : CardreaderChildWorkflow<CardreaderTmnPaymentInput, CardreaderTmnPaymentOutput>(identifier, cardreaders) {
  /**
   * Example: a retry naming failed transaction T lists CancelTmnTransaction(T, clientId) first and
   * then the start message. NoOp lists nothing, so nothing is sent.
   */
  override fun start(props: CardreaderTmnPaymentInput) = when (val action = props.tmnPaymentAction) {
    CardreaderTmnPaymentAction.StartTmnPayment -> listOf(props.startMessage())
    is CardreaderTmnPaymentAction.CancelPreviousFailedTransaction -> listOf(
      PaymentFeatureMessage.CancelTmnTransaction(action.transactionId, action.clientId),
      props.startMessage(),
    )
    // The cancel carries a fixed tag, because the caller's sourceId is gone after
    // toCardreaderTmnPaymentAction.
    CardreaderTmnPaymentAction.CancelTmnPayment -> listOf(PaymentFeatureMessage.CancelPayment("tmn-cancel"))
    CardreaderTmnPaymentAction.NoOp -> emptyList()
  }

  /**
   * Example: CheckBalance sets balanceOnly true and miryo null. Miryo with miryoData passes its
   * afterWriteNotifyData as miryo. Payment sends neither, even when miryoData is present.
   */
  private fun CardreaderTmnPaymentInput.startMessage() = PaymentFeatureMessage.StartTmnPayment(
    amount = amountToPay,
    clientId = clientId,
    balanceOnly = typePayment == CardreaderTmnPaymentType.CheckBalance,
    miryo = miryoData?.afterWriteNotifyData?.takeIf { typePayment == CardreaderTmnPaymentType.Miryo },
  )

  /**
   * An unconfirmed write records props.amountToPay as the amount authorized for the retry, with
   * shouldGetProtectedTransactionInfo false. Answers not listed map to null, which means no
   * output.
   */
  override fun toOutput(props: CardreaderTmnPaymentInput, answer: CardreaderAnswer) = when (answer) {
    is CardreaderAnswer.TmnProgress -> CardreaderTmnPaymentOutput.TmnEvent(answer.message)
    is CardreaderAnswer.TmnWriteUnconfirmed -> CardreaderTmnPaymentOutput.TmnPaymentFinished.Failed.WriteUnconfirmed(
      MiryoData(
        afterWriteNotifyData = answer.notifyData,
        miryoTransactionId = answer.transactionId,
        shouldGetProtectedTransactionInfo = false,
        amountAuthorizedForTmnMiryo = props.amountToPay,
      ),
    )
    is CardreaderAnswer.TmnResult -> CardreaderTmnPaymentOutput.TmnPaymentFinished.TmnPaymentCompletion(
      props.miryoData,
      answer.result,
      TmnPaymentTimings(answer.startedAtMillis, answer.finishedAtMillis),
      answer.amount,
      answer.balance,
      answer.transactionId,
    )
    is CardreaderAnswer.Disconnected ->
      CardreaderTmnPaymentOutput.TmnPaymentFinished.Failed.ReaderDisconnected(answer.transactionId)
    is CardreaderAnswer.Canceled -> CardreaderTmnPaymentOutput.PaymentCanceled
    else -> null
  }

  class Factory(private val cardreaders: Cardreaders) {
    fun create(readerId: String) = CardreaderTmnPaymentWorkflow(readerId, cardreaders)
  }
}
