package com.squareup.tmn

import android.os.SystemClock
import logcat.LogPriority
import logcat.logcat

/** The steps of a card-reader conversation that are timed. */
enum class What {
  GATT_WRITE_CHARACTERISTIC,
  GATT_READ_CHARACTERISTIC
}

/** Logs each step of a card-reader conversation with the time since its first step, from [clock] in ms. */
class TmnTimings(private val clock: () -> Long = SystemClock::elapsedRealtime) {
  @Volatile private var start: Long? = null

  fun event(what: What) {
    val now = clock()
    val first = start ?: now.also { start = it }
    logcat(LogPriority.INFO) { "$what at +${now - first} ms" }
  }
}
