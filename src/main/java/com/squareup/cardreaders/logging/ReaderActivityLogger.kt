package com.squareup.cardreaders.logging

import logcat.LogPriority
import logcat.logcat

/** Logs what happens in each reader interaction: the events it publishes and the actions it gets. */
class ReaderActivityLogger {
  fun onEvent(interaction: Any, event: Any) = log { "${interaction.javaClass.simpleName} event: $event" }

  fun onAction(interaction: Any, action: Any) = log { "${interaction.javaClass.simpleName} action: $action" }

  private fun log(message: () -> String) = logcat("ReaderActivity", LogPriority.INFO, message)
}
