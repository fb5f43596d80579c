package com.squareup.ui.model.resources

/**
 * Values keyed by view-state sets, looked up the way Android state lists are: a query takes the
 * first entry, in insertion order, whose key is compatible with it. A key is compatible when each
 * of its positive states is in the query and none of its negated (`-state`) states is. An empty
 * key is compatible with every query. A query no key fits gets [defaultValue].
 */
class MutableCompatibleKeyMap<T : Any>(var defaultValue: T) {
  private val keys = mutableListOf<IntArray>()
  private val values = mutableListOf<T>()

  /** Adds [value] under [key], or replaces the value of an equal key in its place. */
  fun put(key: IntArray, value: T) {
    val index = keys.indexOfFirst { it.contentEquals(key) }
    if (index < 0) {
      keys += key.copyOf()
      values += value
    } else {
      values[index] = value
    }
  }

  fun getValueOrDefault(query: IntArray): T {
    val index = keys.indexOfFirst { key ->
      key.all { state -> if (state < 0) -state !in query else state in query }
    }
    return if (index < 0) defaultValue else values[index]
  }
}
