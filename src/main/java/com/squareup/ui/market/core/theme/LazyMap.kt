package com.squareup.ui.market.core.theme

/** Values built by [create] on the first read of each key and kept for later reads. */
class LazyMap<K : Any, V : Any>(private val create: (K) -> V) {
  private val values = HashMap<K, V>()

  operator fun get(key: K): V = values.getOrPut(key) { create(key) }
}
