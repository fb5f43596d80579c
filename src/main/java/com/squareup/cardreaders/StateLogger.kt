/*
 * Each event becomes one INFO logcat line under the logger's tag; StateLoggerFactory makes a
 * logger from a tag string or from a class.
 */
package com.squareup.cardreaders

import kotlin.reflect.KClass
import logcat.LogPriority
import logcat.logcat

/** Logs an interaction state machine's renders, reader updates and requests under [tag]. */
class StateLogger(private val tag: String) {
  fun onRendered(state: Any) = log { "rendered $state" }

  fun onReadersUpdated(previousState: Any, update: Any) = log { "readers $update (was in $previousState)" }

  fun onRequestBegin(request: Any, previousState: Any) = log { "request $request in $previousState" }

  fun onRequestEnd(request: Any, nextState: Any) = log { "request $request gave $nextState" }

  /**
   * The lambda goes to logcat unevaluated, so the message is built only when it is logged.
   */
  private fun log(message: () -> String) = logcat(tag, LogPriority.INFO, message)
}

class StateLoggerFactory {
  fun create(tag: String) = StateLogger(tag)

  /**
   * Uses the simple name, so a CardreaderRecordWorkflow class gives the tag
   * "CardreaderRecordWorkflow".
   */
  fun create(type: KClass<*>) = create(type.java.simpleName)
}
