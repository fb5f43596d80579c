/*
 * Replaces the composition's Context and Configuration with copies localized to a given locale.
 */
package com.squareup.sdk.mobilepayments.marketui.composable.payments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.squareup.sdk.mobilepayments.shared.ui.inLocale
import java.util.Locale

/** Draws [content] in [locale]: its string resources resolve in that locale, whatever the device's is. */
@Composable
fun WithLocale(locale: Locale, content: @Composable () -> Unit) {
  val context = LocalContext.current
  // Rebuilt only when the context, the configuration or the locale changes, so recompositions
  // reuse one localized context.
  val localized = remember(context, LocalConfiguration.current, locale) { context.inLocale(locale) }
  // Both locals are replaced so that resource lookups and configuration readers agree on the
  // locale.
  CompositionLocalProvider(
    LocalContext provides localized,
    LocalConfiguration provides localized.resources.configuration,
    content = content,
  )
}
