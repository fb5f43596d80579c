// Stand-in for the maker's workflow1 UI library: the environment that containers hand down to the
// views and composables they show, read by key.
package com.squareup.workflow1.ui

/** A key of a [ViewEnvironment]: [default] is read where the environment holds no value for it. */
abstract class ViewEnvironmentKey<T> {
  abstract val default: T
}

/** Values by key, handed down to what a container shows; [plus] gives a copy with one value set. */
class ViewEnvironment(private val values: Map<ViewEnvironmentKey<*>, Any?> = emptyMap()) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: ViewEnvironmentKey<T>): T =
    if (key in values) values[key] as T else key.default

  operator fun <T> plus(pair: Pair<ViewEnvironmentKey<T>, T>): ViewEnvironment =
    ViewEnvironment(values + pair)
}
