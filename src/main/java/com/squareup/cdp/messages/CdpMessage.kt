package com.squareup.cdp.messages

/** A message for the CDP backend about [entity]. */
sealed class CdpMessage {
  abstract val entity: CdpEntity
  abstract val name: String
  abstract val properties: Map<String, Any?>

  /** The entity saw the screen [name]. */
  data class Screen(
    override val entity: CdpEntity,
    override val name: String,
    override val properties: Map<String, Any?>,
  ) : CdpMessage()

  /** The entity did [name]. */
  data class Track(
    override val entity: CdpEntity,
    override val name: String,
    override val properties: Map<String, Any?>,
  ) : CdpMessage()
}
