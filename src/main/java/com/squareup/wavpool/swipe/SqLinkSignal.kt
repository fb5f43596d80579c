package com.squareup.wavpool.swipe

import com.squareup.protos.logging.events.swipe_experience.SignalFound
import com.squareup.protos.logging.events.swipe_experience.SignalFound.LinkType.R4_FAST
import com.squareup.protos.logging.events.swipe_experience.SignalFound.LinkType.R4_SLOW
import com.squareup.squarewave.decode.DemodResult

/**
 * One R4 signal. An R4 reader sends each packet twice, fast and then slow, so a swipe is acted on
 * once: a failed fast signal waits for its slow copy, and the slow copy of a fast signal that
 * succeeded is dropped.
 */
class SqLinkSignal(
  private val result: DemodResult,
  @Suppress("UNUSED_PARAMETER") signalFoundBuilder: SignalFound.Builder,
  private val linkType: SignalFound.LinkType,
  private val startedDecodingInMs: Long,
) {
  fun shouldBeIgnored(previous: SqLinkSignal?): Boolean = when (linkType) {
    R4_FAST -> !result.isSuccessfulDemod()
    R4_SLOW -> previous != null && previous.linkType == R4_FAST &&
      startedDecodingInMs - previous.startedDecodingInMs <= PAIR_WINDOW_MS &&
      previous.result.isSuccessfulDemod()
    else -> false
  }

  private companion object {
    /** The longest time from a fast signal to its slow copy, as the decoder's R4 window. */
    const val PAIR_WINDOW_MS = 1885L
  }
}
