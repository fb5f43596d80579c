// Stand-in for the maker's squarewave library: what demodulating one signal gave.
package com.squareup.squarewave.decode

/** A card number read from a track: track 2 `;PAN=...` or track 1 `%BPAN^NAME^...`. */
data class Card(val pan: String)

class DemodResult internal constructor(
  private val successful: Boolean,
  private val noise: Boolean = false,
  private val ignored: Boolean = false,
  private val track1: String? = null,
  private val track2: String? = null,
) {
  private val card = listOfNotNull(track2, track1)
    .firstNotNullOfOrNull { PAN.find(it)?.groupValues?.get(1) }
    ?.let(::Card)

  fun isSuccessfulDemod() = successful

  /** Too few clocked bits to have been a reader at all. */
  fun isProbablyNoise() = noise

  /** A well-formed packet of a type this decoder does not act on. */
  fun isActivelyIgnored() = ignored

  fun hasCard() = successful && card != null

  fun getCard(): Card = checkNotNull(card) { "No card in this signal" }

  fun hasTrack1Data() = !track1.isNullOrEmpty()

  fun hasTrack2Data() = !track2.isNullOrEmpty()

  companion object {
    private val PAN = Regex("(\\d{12,19})[=^]")

    fun failedDemod() = DemodResult(successful = false)
  }
}
