package com.squareup.protos.common

/** An amount of money in the smallest unit of its [currency]: the money type shared across the point of sale. */
data class Money(val amount: Long, val currency: java.util.Currency)
