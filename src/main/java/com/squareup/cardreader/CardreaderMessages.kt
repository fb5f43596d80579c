package com.squareup.cardreader

import com.squareup.cdx.cardreaderpayments.tmn.AfterWriteNotifyData

/** A message the app sends to a smart reader. */
sealed interface CardreaderMessage

/** The reader's payment feature: EMV payments, card records, Apple VAS reads and TMN payments. */
sealed class PaymentFeatureMessage : CardreaderMessage {
  data class StartEmvPayment(val amount: Long) : PaymentFeatureMessage()

  /** The issuer's answer to the reader's authorization request. */
  data class ProcessAuthorization(val approved: Boolean) : PaymentFeatureMessage()

  data object RecordCard : PaymentFeatureMessage()

  data class StartAppleVas(val merchantId: String) : PaymentFeatureMessage()

  /** Pays [amount] from a FeliCa card, or only reads its balance; a miryo retry passes the unconfirmed write. */
  data class StartTmnPayment(
    val amount: Long,
    val clientId: String,
    val balanceOnly: Boolean,
    val miryo: AfterWriteNotifyData?,
  ) : PaymentFeatureMessage()

  data class CancelTmnTransaction(val transactionId: String, val clientId: String?) : PaymentFeatureMessage()

  data class CancelPayment(val reason: String) : PaymentFeatureMessage()
}

/** The reader's plain NFC feature: reading or writing an NFC payload. */
sealed class SimpleCardReadFeatureMessage : CardreaderMessage {
  data object ReadNfcPayload : SimpleCardReadFeatureMessage()

  data class SendNfcPayload(val payload: String) : SimpleCardReadFeatureMessage()

  data class CancelReadCard(val reason: String) : SimpleCardReadFeatureMessage()
}

/** The reader's host card emulation feature. */
sealed class HceCardReaderFeatureInput : CardreaderMessage {
  data class StartHce(val payload: String) : HceCardReaderFeatureInput()

  data class CancelHce(val reason: String) : HceCardReaderFeatureInput()
}

/** What a smart reader answers. */
sealed interface CardreaderAnswer {
  data class CardPresence(val present: Boolean) : CardreaderAnswer

  data class AuthorizationRequest(val cardData: String) : CardreaderAnswer

  data class PaymentResult(val approved: Boolean, val cardData: String) : CardreaderAnswer

  /** The data a record, Apple VAS, NFC payload or HCE exchange produced. */
  data class CardData(val data: String) : CardreaderAnswer

  data class TmnProgress(val message: String) : CardreaderAnswer

  /** The card left before the reader could confirm its write: the outcome is unknown (miryo). */
  data class TmnWriteUnconfirmed(val transactionId: String, val notifyData: AfterWriteNotifyData) : CardreaderAnswer

  data class TmnResult(
    val result: TmnTransactionResult,
    val transactionId: String,
    val amount: Long?,
    val balance: Long?,
    val startedAtMillis: Long,
    val finishedAtMillis: Long,
  ) : CardreaderAnswer

  data class Disconnected(val transactionId: String?) : CardreaderAnswer

  data class Canceled(val reason: String) : CardreaderAnswer
}
