package com.squareup.sdk.mobilepayments.shared.ui

import android.content.Context
import android.content.res.Configuration
import com.squareup.cardreader.CardBrand
import com.squareup.sdk.mobilepayments.refund.engine.AccountType
import com.squareup.textdata.TextData
import com.squareup.textdata.asTextData
import java.util.Locale

/** [text] resolved in [locale], whatever the device's locale is. */
fun <T : CharSequence> localized(text: TextData<T>, locale: Locale): TextData<T> = TextData { context ->
  text.evaluate(context.inLocale(locale))
}

/** This context with its configuration set to [locale], so its resources resolve in that locale. */
fun Context.inLocale(locale: Locale): Context =
  createConfigurationContext(Configuration(resources.configuration).apply { setLocale(locale) })

/** The brand's name as a buyer reads it, e.g. "Mastercard". */
fun CardBrand.humanReadableName(locale: Locale): String = name.humanized(locale)

/** The card's brand, when known, and its last four digits, e.g. "Visa 1111". */
fun formattedBrandAndLast4(brand: CardBrand?, lastFour: String, locale: Locale): TextData<String> =
  listOfNotNull(brand?.humanReadableName(locale), lastFour.ifEmpty { null }).joinToString(" ").asTextData()

fun List<AccountType>.toLocalizedAccounts(locale: Locale): List<TextData<String>> = map { it.name.humanized(locale).asTextData() }

private fun String.humanized(locale: Locale) =
  lowercase(locale).replace('_', ' ').replaceFirstChar { it.titlecase(locale) }
