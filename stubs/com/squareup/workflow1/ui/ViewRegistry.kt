// Stand-in for the maker's workflow1 UI library: the factories that show renderings, by rendering type.
package com.squareup.workflow1.ui

import kotlin.reflect.KClass

/** The factories a container looks up by rendering type; the last one given for a type wins. */
class ViewRegistry(vararg entries: Entry<*>) {
  /** A factory for the renderings of [type]. */
  interface Entry<in RenderingT : Any> {
    val type: KClass<in RenderingT>
  }

  private val entries = entries.toList()

  /** The factory of kind [F] for [rendering], or null when none is registered. */
  fun <F : Entry<*>> getEntryFor(rendering: Any, kind: KClass<F>): F? =
    entries.lastOrNull { kind.isInstance(it) && it.type.isInstance(rendering) }?.let { kind.java.cast(it) }

  companion object : ViewEnvironmentKey<ViewRegistry>() {
    override val default = ViewRegistry()
  }
}
