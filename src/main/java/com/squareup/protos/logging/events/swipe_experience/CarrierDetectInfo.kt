package com.squareup.protos.logging.events.swipe_experience

/** Where a carrier-detected signal sat in the audio stream. */
data class CarrierDetectInfo(
  @JvmField val is_early_packet: Boolean?,
  @JvmField val num_samples: Int,
)
