package com.squareup.money

import com.squareup.protos.common.Money
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

/** Writes amounts of money as a locale writes them in their currency, e.g. 750 USD as "$7.50" in Locale.US. */
class MoneyLocaleFormatter {
  enum class Mode {
    DEFAULT,
  }

  fun format(money: Money, locale: Locale, mode: Mode): String {
    val format = NumberFormat.getCurrencyInstance(locale).apply { currency = money.currency }
    return format.format(BigDecimal.valueOf(money.amount, money.currency.defaultFractionDigits))
  }
}
