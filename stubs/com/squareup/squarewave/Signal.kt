// Stand-in for the maker's squarewave library: one carrier-detected stretch of audio.
package com.squareup.squarewave

import com.squareup.protos.logging.events.swipe_experience.ReaderCarrierDetectEvent
import com.squareup.protos.logging.events.swipe_experience.SignalFound

class Signal(
  val samples: ShortArray,
  val eventBuilder: ReaderCarrierDetectEvent.Builder,
  val signalFoundBuilder: SignalFound.Builder,
) {
  /** Wipes the samples, which may hold card data. */
  fun zeroize() = samples.fill(0)
}
