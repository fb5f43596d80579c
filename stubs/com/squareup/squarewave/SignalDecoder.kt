// Stand-in for the maker's squarewave library: demodulates a carrier-detected signal.
package com.squareup.squarewave

import com.squareup.protos.client.bills.CardData.ReaderType
import com.squareup.protos.logging.events.swipe_experience.SignalFound.LinkType
import com.squareup.protos.logging.events.swipe_experience.SignalFound.PacketType
import com.squareup.squarewave.decode.DemodResult

/**
 * Reads F2F (two-frequency) audio: each bit period starts with a level change, and a 1 has one more
 * in its middle. The bit period, measured on the leading zeros, classifies the link. After the zeros
 * a 1 starts the packet, sent MSB first: type (link in the high nibble, packet type in the low),
 * reader type, payload length, payload (track 1, a newline, track 2), and the XOR of those bytes.
 */
class SignalDecoder {
  fun decode(signal: Signal): DemodResult {
    val builder = signal.signalFoundBuilder
    val runs = runLengths(signal.samples)
    if (runs.size < PREAMBLE_BITS) return DemodResult(successful = false, noise = true)
    val period = runs.take(PREAMBLE_BITS).average()
    val periodUs = period * 1_000_000 / builder.sample_rate!!
    builder.classified_link_type = when {
      periodUs < 600 -> LinkType.R4_FAST
      periodUs < 1200 -> LinkType.O1
      else -> LinkType.R4_SLOW
    }
    val bits = bits(runs, period)
    if (bits.size < MIN_BITS) return DemodResult(successful = false, noise = true)

    val start = bits.indexOf(1)
    val bytes = bits.drop(start + 1).chunked(8).filter { it.size == 8 }
      .map { byte -> byte.fold(0) { acc, bit -> acc shl 1 or bit } }
    val length = bytes.getOrNull(2) ?: return DemodResult.failedDemod()
    if (start < PREAMBLE_BITS || bytes.size < length + 4 ||
      bytes.take(length + 3).reduce(Int::xor) != bytes[length + 3]
    ) {
      return DemodResult.failedDemod()
    }

    val packetType = PacketType.entries.getOrNull(bytes[0] and 0x0F)
    builder.link_type = LinkType.entries.getOrNull(bytes[0] shr 4) ?: LinkType.UNKNOWN_SIGNAL
    builder.packet_type = packetType
    builder.reader_type = ReaderType.entries.getOrNull(bytes[1]) ?: builder.reader_type
    val tracks = String(ByteArray(length) { bytes[3 + it].toByte() }, Charsets.US_ASCII).split('\n')
    return DemodResult(
      successful = true,
      ignored = packetType == null,
      track1 = tracks[0],
      track2 = tracks.getOrNull(1),
    )
  }

  /** The lengths of the runs of samples with one sign. */
  private fun runLengths(samples: ShortArray): List<Int> {
    val runs = ArrayList<Int>()
    var run = 0
    for (i in samples.indices) {
      if (i > 0 && (samples[i] < 0) != (samples[i - 1] < 0)) {
        runs += run
        run = 0
      }
      run++
    }
    if (run > 0) runs += run
    return runs
  }

  /** Bits up to the first run that fits neither a whole nor two half bit periods. */
  private fun bits(runs: List<Int>, period: Double): List<Int> {
    val bits = ArrayList<Int>()
    var i = 0
    fun isHalf(run: Int) = run >= period / 4 && run < period * 3 / 4
    while (i < runs.size) {
      when {
        runs[i] >= period * 3 / 4 && runs[i] < period * 3 / 2 -> {
          bits += 0
          i++
        }
        isHalf(runs[i]) && i + 1 < runs.size && isHalf(runs[i + 1]) -> {
          bits += 1
          i += 2
        }
        else -> break
      }
    }
    return bits
  }

  private companion object {
    const val PREAMBLE_BITS = 8
    const val MIN_BITS = 16
  }
}
