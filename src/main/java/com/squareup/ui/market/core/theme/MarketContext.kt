package com.squareup.ui.market.core.theme

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import com.squareup.ui.market.core.theme.SlicingContext.ResolvedTraits
import com.squareup.ui.market.designtokens.core.ColorMode
import com.squareup.ui.market.designtokens.market.MarketHorizontalSizeClass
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
 * joins several into one, whose stylesheets one [SlicingContext] per distinct traits builds once each.
 */
class MarketTheme(vararg stylesheets: KClass<*>) {
  internal val stylesheets: Set<KClass<*>> = stylesheets.toSet()
  private val slicingContexts = HashMap<ResolvedTraits, SlicingContext>()

  val marketStylesheet: MarketStylesheet get() = stylesheet(MarketStylesheet::class)

  fun <T : Any> stylesheet(type: KClass<T>, traits: ResolvedTraits = ResolvedTraits()): T {
    require(type in stylesheets) { "No theme gives ${type.simpleName}: add its theme to MarketThemes." }
    return slicingContexts.getOrPut(traits) { SlicingContext(traits) }.stylesheet(type)
  }
}

/** The device's traits: dark in night mode, compact in a window under 600 dp wide. */
@PublishedApi
@Composable
internal fun resolvedTraits(): ResolvedTraits = with(LocalConfiguration.current) {
  ResolvedTraits(
    colorMode = if (uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) ColorMode.DARK else ColorMode.LIGHT,
    horizontalSizeClass = if (screenWidthDp < 600) MarketHorizontalSizeClass.COMPACT else MarketHorizontalSizeClass.REGULAR,
  )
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
  LocalMarketContext.current.theme.stylesheet(T::class, resolvedTraits())

@Composable
fun MarketContext.Companion.marketStylesheet(): MarketStylesheet = stylesheet()

val MarketContext.Companion.marketStylesheet: MarketStylesheet
  @Composable get() = marketStylesheet()

@JvmName("marketStylesheetOf")
@Composable
fun marketStylesheet(context: MarketContext.Companion): MarketStylesheet = context.marketStylesheet()
