package com.squareup.cdx.cardreaderpayments.tmn

import java.util.UUID

/**
 * What the reader reported after a write it could not confirm: [felicaAuthenticationResultData]
 * identifies the card, [balanceBefore] and [amount] the write.
 */
class AfterWriteNotifyData(
  val resultCode: Int,
  val dataVersionNo: Int,
  val felicaAuthenticationResultData: ByteArray,
  val balanceBefore: Long? = null,
  val amount: Long? = null,
)

/** A TMN payment whose outcome is unknown (miryo), to be resolved by a retry with the same card. */
data class MiryoData(
  val afterWriteNotifyData: AfterWriteNotifyData,
  val miryoTransactionId: String,
  val shouldGetProtectedTransactionInfo: Boolean,
  val amountAuthorizedForTmnMiryo: Long? = null,
  val maxAuthorizedAmountForTipping: Long? = null,
) {
  /** Made by the app, not the reader (both numbers -1), after a reader dropped early in a payment. */
  val isSynthetic: Boolean
    get() = afterWriteNotifyData.resultCode == -1 && afterWriteNotifyData.dataVersionNo == -1
}

data class TmnPaymentTimings(val startedAtMillis: Long, val finishedAtMillis: Long)

class TmnTransactionIdGenerator {
  fun generateMiryoTransactionId(): String = "miryo-${UUID.randomUUID()}"
}
