package com.squareup.badbus

/** Takes events for whoever listens on the app's event bus. */
fun interface BadEventSink {
  fun post(event: Any)
}
