// Stand-in for the maker's workflow1 UI library: which renderings one view can show in turn.
package com.squareup.workflow1.ui

/** A rendering whose [compatibilityKey] says which others its view can show as well. */
interface Compatible {
  val compatibilityKey: String

  companion object {
    /** The key of [value]: its own [compatibilityKey], or its class name, with [name] added. */
    fun keyFor(value: Any, name: String = ""): String =
      ((value as? Compatible)?.compatibilityKey ?: value::class.java.name) + if (name.isEmpty()) "" else "+$name"
  }
}

/** True when a view showing [me] can show [you]: same class and, for [Compatible] ones, same key. */
fun compatible(me: Any, you: Any): Boolean =
  me::class == you::class && (me !is Compatible || me.compatibilityKey == (you as Compatible).compatibilityKey)

/** [content] under a [name], so that two screens of one type can tell their views apart. */
data class NamedScreen<out C : Screen>(val content: C, val name: String) : Screen, Compatible {
  override val compatibilityKey: String = Compatible.keyFor(content, "NamedScreen:$name")
}
