package com.squareup.ui.preview.data.preview

import androidx.compose.runtime.Composable
import com.squareup.ui.market.core.theme.MarketTheme
import com.squareup.ui.market.core.theme.MarketThemes

/** Wraps a preview's content, e.g. in its themes. */
typealias PreviewDecorator = @Composable (content: @Composable () -> Unit) -> Unit

/** A preview drawn in [themes], added to the default Market theme. */
@Composable
fun PreviewMarketThemes(vararg themes: MarketTheme, content: @Composable () -> Unit) {
  MarketThemes(*themes, content = content)
}

@JvmName("PreviewMarketThemesOf")
@Composable
fun PreviewMarketThemes(themes: Array<MarketTheme>, content: @Composable () -> Unit) {
  PreviewMarketThemes(*themes, content = content)
}

/** The decorator that draws a preview in the default Market theme. */
fun previewMarketThemes(): PreviewDecorator = { content -> PreviewMarketThemes(content = content) }

/** Draws [content] inside each of [previewDecorators], the first outermost. */
@Composable
fun MarketPreviewWrapper(previewDecorators: Array<PreviewDecorator>, content: @Composable () -> Unit) {
  previewDecorators.foldRight(content) { decorator, inner -> { decorator(inner) } }()
}
