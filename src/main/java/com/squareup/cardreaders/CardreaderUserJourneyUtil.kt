package com.squareup.cardreaders

import logcat.LogPriority
import logcat.logcat

/** Counts the moments a merchant is held up by the readers, here a request with no reader connected. */
class CardreaderUserJourneyUtil {
  var readerNotConnectedFrustrations = 0
    private set

  fun readerNotConnectedFrustration() {
    readerNotConnectedFrustrations++
    logcat(LogPriority.INFO) { "reader not connected frustration #$readerNotConnectedFrustrations" }
  }
}
