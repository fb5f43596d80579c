package com.squareup.ui.market.core.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import kotlin.reflect.KClass

/**
 * The themes a composable is drawn in. Composables reach its stylesheets through the companion:
 * `MarketContext.marketStylesheet()`, `MarketContext.stylesheet<T>()`.
 */
class MarketContext(val theme: MarketTheme) {
  companion object
}

/**
 * The stylesheet classes a theme puts in reach of [MarketContext.stylesheet]. [MarketThemes]
 * joins several into one, whose stylesheets one [SlicingContext] builds once each.
 */
class MarketTheme(vararg stylesheets: KClass<*>) {
  internal val stylesheets: Set<KClass<*>> = stylesheets.toSet()
  private val slicingContext by lazy { SlicingContext() }

  val marketStylesheet: MarketStylesheet get() = stylesheet(MarketStylesheet::class)

  fun <T : Any> stylesheet(type: KClass<T>): T {
    require(type in stylesheets) { "No theme gives ${type.simpleName}: add its theme to MarketThemes." }
    return slicingContext.stylesheet(type)
  }
}

/** The theme of the Market stylesheet itself. */
fun defaultTheme(): MarketTheme = MarketTheme(MarketStylesheet::class)

@PublishedApi
internal val LocalMarketContext = staticCompositionLocalOf { MarketContext(defaultTheme()) }

/** Draws [content] with the stylesheets of [themes] added to those of the surrounding themes. */
@Composable
fun MarketThemes(vararg themes: MarketTheme, content: @Composable () -> Unit) {
  val outer = LocalMarketContext.current.theme
  val context = remember(outer, *themes) {
    MarketContext(MarketTheme(*(outer.stylesheets + themes.flatMap { it.stylesheets }).toTypedArray()))
  }
  CompositionLocalProvider(LocalMarketContext provides context, content = content)
}

@Composable
inline fun <reified T : Any> MarketContext.Companion.stylesheet(): T =
  LocalMarketContext.current.theme.stylesheet(T::class)

@Composable
fun MarketContext.Companion.marketStylesheet(): MarketStylesheet = LocalMarketContext.current.theme.marketStylesheet

val MarketContext.Companion.marketStylesheet: MarketStylesheet
  @Composable get() = marketStylesheet()

@JvmName("marketStylesheetOf")
@Composable
fun marketStylesheet(context: MarketContext.Companion): MarketStylesheet = context.marketStylesheet()
