/*
 * Relays logs across the app: forward never suspends, and a log reaches only the collectors active
 * at that moment.
 */
package com.squareup.metron.logger

import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Hands each log written to Metron on to the collectors of [logs]. */
@SingleIn(AppScope::class)
@Inject
class LogForwarder {
  /**
   * There is no replay. When 64 logs wait on slow collectors, the oldest is dropped, so tryEmit
   * always succeeds.
   */
  private val mutableLogs = MutableSharedFlow<Any>(extraBufferCapacity = 64, onBufferOverflow = DROP_OLDEST)

  val logs: SharedFlow<Any> = mutableLogs.asSharedFlow()

  fun forward(log: Any) {
    mutableLogs.tryEmit(log)
  }
}
