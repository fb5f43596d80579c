package com.squareup.cdx.payment

import com.squareup.cardreader.TmnBrandId
import kotlinx.coroutines.flow.Flow

/** A running interaction with the readers: what they report comes as [events]. */
interface CardreaderInteraction {
  val events: Flow<InteractionEvent>
}

interface EmvPaymentInteraction : CardreaderInteraction {
  fun sendAction(action: EmvPaymentInteractionAction)
}

interface TmnPaymentInteraction : CardreaderInteraction {
  fun sendAction(action: TmnPaymentInteractionAction)
}

interface RecordInteraction : CardreaderInteraction {
  fun sendAction(action: InteractionAction)
}

interface AppleVasInteraction : CardreaderInteraction {
  fun sendAction(action: InteractionAction)
}

interface ReadNfcPayloadInteraction : CardreaderInteraction {
  fun sendAction(action: InteractionAction)
}

interface SendNfcPayloadInteraction : CardreaderInteraction {
  fun sendAction(action: InteractionAction)
}

interface HceInteraction : CardreaderInteraction {
  fun sendAction(action: InteractionAction)
}

data class EmvPaymentInteractionRequest(val amount: Long)

data object RecordInteractionRequest

data class AppleVasInteractionRequest(val merchantId: String)

data object ReadNfcPayloadInteractionRequest

data class SendNfcPayloadInteractionRequest(val payload: String)

data class HceInteractionRequest(val payload: String)

/** A TMN (e-money) payment; a retry names the transaction that failed before, to cancel it first. */
data class TmnPaymentInteractionRequest(
  val brandId: TmnBrandId,
  val amountAuthorized: Long,
  val clientId: String,
  val requestType: TmnRequestType = TmnRequestType.PAYMENT,
  val previousFailedTransactionId: String? = null,
  val previousFailedClientId: String? = null,
)

enum class TmnRequestType { PAYMENT, CHECK_BALANCE }

sealed interface InteractionAction {
  data class Cancel(val sourceId: String) : InteractionAction, EmvPaymentInteractionAction, TmnPaymentInteractionAction
}

sealed interface EmvPaymentInteractionAction {
  /** The issuer's answer to [PaymentInteractionEvent.Request.EmvAuthRequest]. */
  data class ProcessAuthorization(val approved: Boolean) : EmvPaymentInteractionAction
}

sealed interface TmnPaymentInteractionAction {
  data object CancelTmnPaymentRequest : TmnPaymentInteractionAction

  /** Retries the payment whose outcome is unknown (miryo), with the same card. */
  data object StartTmnPaymentInMiryo : TmnPaymentInteractionAction
}
