package com.squareup.protos.wire.connect.v2.common

/** An amount of money in the smallest unit of its [currency], as the Connect v2 API sends it. */
data class Money(val amount: Long, val currency: Currency)

/** ISO 4217 currency codes. */
enum class Currency {
  USD,
  CAD,
  EUR,
  GBP,
  JPY,
}
