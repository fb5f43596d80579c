package com.squareup.metron.events

import com.google.gson.Gson

/** A metric sent to Metron: a [type] of event called [name], with its [attributes]. */
open class Metric(
  val name: String,
  val type: MetricType,
  val attributes: Map<String, Any?> = emptyMap(),
  /** Where the CDP knows the event under another name. */
  val cdpCompat: CdpCompat? = null,
) {
  /** The [attributes] as Gson elements, by name. */
  fun buildAttributes(gson: Gson): Map<String, Any?> = gson.toJsonTree(attributes).asJsonObject.asMap()

  data class CdpCompat(val eventName: String?)
}

enum class MetricType {
  SCREEN,
  ACTION,
}
