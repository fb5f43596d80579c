package com.squareup.protos.logging.events.swipe_experience

import com.squareup.protos.client.bills.CardData

/** What was found in a carrier-detected signal and what was decided about it. */
data class SignalFound(
  @JvmField val link_type: LinkType,
  @JvmField val classified_link_type: LinkType,
  @JvmField val packet_type: PacketType?,
  @JvmField val reader_type: CardData.ReaderType?,
  @JvmField val sample_rate: Int?,
  @JvmField val signal_start_to_decision_duration_in_us: Int?,
  @JvmField val decision: Decision?,
) {
  class Builder {
    /** The link the packet names; UNKNOWN_SIGNAL until a packet is decoded. */
    @JvmField var link_type: LinkType = LinkType.UNKNOWN_SIGNAL

    /** The link guessed from the signal's shape. */
    @JvmField var classified_link_type: LinkType = LinkType.UNKNOWN_SIGNAL
    @JvmField var packet_type: PacketType? = null
    @JvmField var reader_type: CardData.ReaderType? = null
    @JvmField var sample_rate: Int? = null
    @JvmField var signal_start_to_decision_duration_in_us: Int? = null
    @JvmField var decision: Decision? = null

    fun build() = SignalFound(
      link_type,
      classified_link_type,
      packet_type,
      reader_type,
      sample_rate,
      signal_start_to_decision_duration_in_us,
      decision,
    )
  }

  enum class LinkType {
    UNKNOWN_SIGNAL,
    O1,
    R4_FAST,
    R4_SLOW,
  }

  enum class PacketType {
    O1_CARD_DATA,
    O1_GENERAL_ERROR,
    O1_FLASH_ERROR,
    R4_AWAKE,
    R4_CARD_DATA,
    R4_BLANK,
    R4_DEAD,
  }

  enum class Decision {
    SWIPE_SUCCESS,
    SWIPE_FAILED,
    DELAYED_FAILED,
    DEAD_READER,
    IGNORED_NOISE,
    IGNORED_NO_ACTION,
  }
}
