// Stand-in for the maker's squarewave library: carrier detection on raw samples.
package com.squareup.squarewave.gum

import com.squareup.protos.client.bills.CardData.ReaderType
import com.squareup.squarewave.EventDataForwarder
import kotlin.math.abs

/**
 * Finds carriers by amplitude: a signal starts at the first sample at or above [CARRIER_LEVEL] and
 * ends after 10 ms below it. Each signal goes to [forwarder]; one already on when the stream
 * started is an early packet.
 */
class SampleProcessor(private val forwarder: EventDataForwarder) {
  /** The type of the reader last decoded; later signals start out with it. */
  @Volatile private var legacyReaderType: ReaderType? = null
  private var sampleRate = 0
  private var position = 0L
  private var signal: ArrayList<Short>? = null
  private var signalStart = 0L
  private var quiet = 0

  fun setLegacyReaderType(readerType: ReaderType?) {
    legacyReaderType = readerType
  }

  fun start(sampleRate: Int) {
    this.sampleRate = sampleRate
    position = 0
    signal = null
  }

  fun process(samples: ShortArray) {
    for (sample in samples) {
      val loud = abs(sample.toInt()) >= CARRIER_LEVEL
      val current = signal
      if (current == null) {
        if (loud) {
          signal = arrayListOf(sample)
          signalStart = position
          quiet = 0
        }
      } else {
        current += sample
        quiet = if (loud) 0 else quiet + 1
        if (quiet >= sampleRate / 100) {
          val end = current.size - quiet
          forwarder.forward(current.subList(0, end).toShortArray(), sampleRate, signalStart == 0L, legacyReaderType)
          signal = null
        }
      }
      position++
    }
  }

  /** Drops a signal still under way: its end was never heard. */
  fun finish() {
    signal = null
  }

  private companion object {
    const val CARRIER_LEVEL = 1000
  }
}
