package com.squareup.wavpool.swipe

import com.squareup.cardreader.CardReaderId
import com.squareup.cardreader.CardreaderType
import com.squareup.squarewave.decode.Card
import com.squareup.squarewave.decode.DemodResult

/** What a headset-jack reader's swipes come to. */
sealed class SwipeEvents {
  data class SuccessfulSwipe(
    val cardReaderId: CardReaderId,
    val card: Card,
    val hasTrack1Data: Boolean,
    val hasTrack2Data: Boolean,
    val cardreaderType: CardreaderType,
  ) : SwipeEvents()

  /** A swipe that gave no card; the tracks that were read are kept to tell a partial read. */
  data class FailedSwipe(
    val hasTrack1Data: Boolean,
    val hasTrack2Data: Boolean,
  ) : SwipeEvents() {
    companion object {
      fun fromDemodResult(result: DemodResult) =
        FailedSwipe(result.hasTrack1Data(), result.hasTrack2Data())
    }
  }

  /** An R4 fast signal failed; its slow copy may still bring the swipe. */
  class WaitingForR4SlowSignal : SwipeEvents()

  /** The reader reports itself broken: the merchant should contact support. */
  class ContactSupport : SwipeEvents()
}
