package com.squareup.wavpool.swipe

/** Where swipes read from a headset-jack reader are announced. */
fun interface SwipeBus {
  fun post(event: SwipeEvents)
}
