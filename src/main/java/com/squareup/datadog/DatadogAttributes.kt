package com.squareup.datadog

import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn

/** The attributes added to every Datadog log: app-wide ones, and the owner of the screen shown. */
@SingleIn(AppScope::class)
@Inject
class DatadogAttributes {
  private val globalAttributes = LinkedHashMap<String, Any?>()

  /** The team that owns the screen shown now, or null before any screen. */
  @Volatile
  var screenOwner: String? = null

  fun putGlobalAttribute(
    key: String,
    value: Any?,
  ) {
    synchronized(globalAttributes) { globalAttributes[key] = value }
  }

  /** The global attributes, each key under the `context.` namespace. */
  val globalAttributesWithContextNamespace: Map<String, Any?>
    get() = synchronized(globalAttributes) { globalAttributes.mapKeys { "context.${it.key}" } }
}
