package com.squareup.cdp.messages

/** Who a CDP message is about: an entity of [type] known by [id], or an anonymous one (no id). */
data class CdpEntity(
  val type: String,
  val id: String?,
  val traits: Map<String, Any?>,
) {
  companion object {
    fun ofType(
      type: String,
      id: String,
      traits: Map<String, Any?>,
    ) = CdpEntity(type, id, traits)

    fun ofAnonymousType(
      name: String,
      traits: Map<String, Any?>,
    ) = CdpEntity(name, id = null, traits)
  }
}
