/*
 * Lists what the log store can report about its logs, and each event fixes whether logs may be
 * gone. LogDriverLogger writes the lost-log events at WARN and the rest at INFO.
 */
package com.squareup.logdriver.internal

import java.sql.SQLException

/** What happened to logs in the log store. [logsLost] when some logs may be gone. */
sealed class LogEvent(val logsLost: Boolean) {
  data class DatabaseDestroyed(
    val trigger: Trigger,
    val cause: SQLException?,
    val logCount: Int?,
  ) : LogEvent(logsLost = true) {
    enum class Trigger { DELETE_AFTER_UPLOAD, FLUSH_TO_DB, POLL_FOR_UPLOAD }
  }

  data class EmergencyFlushAttempted(val logCount: Int) : LogEvent(logsLost = false)

  data class EmergencyFlushSucceeded(val logCount: Int) : LogEvent(logsLost = false)

  /**
   * Unlike the attempt and success events, a failed emergency flush counts as lost logs.
   */
  data class EmergencyFlushFailed(
    val logCount: Int,
    val cause: Throwable,
  ) : LogEvent(logsLost = true)

  data class EventSerializationFailed(
    val logPlatform: String,
    val eventName: String,
    val cause: Throwable,
  ) : LogEvent(logsLost = true)

  data class EventTooLarge(
    val logPlatform: String,
    val eventName: String,
    val sizeBytes: Int,
    val maxSizeBytes: Int,
  ) : LogEvent(logsLost = true)

  /**
   * Logs count as lost only when the flush evicted some: an evictedCount of 0 gives logsLost
   * false, and 3 gives true.
   */
  data class FlushedBufferToDb(
    val logCount: Int,
    val reason: Reason,
    val dbLogCount: Int,
    val maxLogCount: Int,
    val evictedCount: Int,
  ) : LogEvent(logsLost = evictedCount > 0) {
    enum class Reason { APP_BACKGROUNDED, BUFFER_FULL, UPLOAD_ROLLBACK }
  }

  data class LogsEvictedFromBuffer(val logCount: Int) : LogEvent(logsLost = true)
}
