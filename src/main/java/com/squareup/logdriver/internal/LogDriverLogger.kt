package com.squareup.logdriver.internal

import dev.zacsweers.metro.Inject
import logcat.LogPriority.INFO
import logcat.LogPriority.WARN
import logcat.logcat

/** Reports what the log store does with the logs, through logcat. */
@Inject
class LogDriverLogger {
  fun log(event: LogEvent) {
    logcat(if (event.logsLost) WARN else INFO) { event.toString() }
  }
}
