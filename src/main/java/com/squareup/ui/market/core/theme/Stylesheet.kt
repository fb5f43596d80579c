package com.squareup.ui.market.core.theme

/**
 * A set of styles built from four groups of design tokens: colours [C], dimensions [D],
 * animations [A] and typographies [T]. A [SlicingContext] builds each stylesheet from its tokens.
 */
interface Stylesheet<C : Any, D : Any, A : Any, T : Any> {
  val colorTokens: C
  val dimenTokens: D
  val animationTokens: A
  val typographyTokens: T

  /** A [LazyMap] whose value for each key [block] builds once from this sheet's tokens. */
  fun <K : Any, V : Any> lazyMap(block: (C, D, A, T, K) -> V): LazyMap<K, V> =
    LazyMap { key -> block(colorTokens, dimenTokens, animationTokens, typographyTokens, key) }

  /** A property delegate whose value [block] builds from this sheet's tokens on first read. */
  fun <V> lazyStyle(block: (C, D, A, T) -> V): Lazy<V> =
    lazy { block(colorTokens, dimenTokens, animationTokens, typographyTokens) }
}
