package com.squareup.money

import com.squareup.protos.common.Money
import java.util.Locale

/** Writes amounts of money in the locale that [localeProvider] gives at each call. */
class MoneyFormatter(
  private val localeProvider: () -> Locale,
  private val localeFormatter: MoneyLocaleFormatter,
) {
  fun format(money: Money): String = localeFormatter.format(money, localeProvider(), MoneyLocaleFormatter.Mode.DEFAULT)
}
