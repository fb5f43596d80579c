package com.squareup.protos.logging.events.swipe_experience

/** One carrier detect of a headset-jack reader, and what became of its signal. */
data class ReaderCarrierDetectEvent(
  @JvmField val carrier_detect_info: CarrierDetectInfo,
  @JvmField val signal_found: SignalFound?,
) {
  class Builder(
    @JvmField var carrier_detect_info: CarrierDetectInfo,
  ) {
    @JvmField var signal_found: SignalFound? = null

    fun build() = ReaderCarrierDetectEvent(carrier_detect_info, signal_found)
  }
}
