package com.squareup.sdk.mobilepayments.shared

import com.squareup.protos.wire.connect.v2.common.Money

/** The same amount as the point of sale's common money type. */
fun Money.toCommonMoney(): com.squareup.protos.common.Money =
  com.squareup.protos.common.Money(amount, java.util.Currency.getInstance(currency.name))
