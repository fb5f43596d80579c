package com.squareup.common.persistence

import com.squareup.common.persistence.PollResult.SUCCESS_POLLED_KEEP_POLLING
import com.squareup.common.persistence.PollResult.SUCCESS_POLLED_TO_EMPTY
import com.squareup.common.persistence.PollResult.SUCCESS_WAS_EMPTY
import com.squareup.common.persistence.db.SelectOldestLogs
import com.squareup.dagger.BootstrapScope
import com.squareup.logdriver.internal.LogDriverLogger
import com.squareup.logdriver.internal.LogEvent.DatabaseDestroyed
import com.squareup.logdriver.internal.LogEvent.DatabaseDestroyed.Trigger.DELETE_AFTER_UPLOAD
import com.squareup.logdriver.internal.LogEvent.DatabaseDestroyed.Trigger.FLUSH_TO_DB
import com.squareup.logdriver.internal.LogEvent.DatabaseDestroyed.Trigger.POLL_FOR_UPLOAD
import com.squareup.logdriver.internal.LogEvent.EmergencyFlushAttempted
import com.squareup.logdriver.internal.LogEvent.EmergencyFlushFailed
import com.squareup.logdriver.internal.LogEvent.EmergencyFlushSucceeded
import com.squareup.logdriver.internal.LogEvent.EventSerializationFailed
import com.squareup.logdriver.internal.LogEvent.EventTooLarge
import com.squareup.logdriver.internal.LogEvent.FlushedBufferToDb
import com.squareup.logdriver.internal.LogEvent.FlushedBufferToDb.Reason.APP_BACKGROUNDED
import com.squareup.logdriver.internal.LogEvent.FlushedBufferToDb.Reason.BUFFER_FULL
import com.squareup.logdriver.internal.LogEvent.FlushedBufferToDb.Reason.UPLOAD_ROLLBACK
import com.squareup.logdriver.internal.LogEvent.LogsEvictedFromBuffer
import dev.zacsweers.metro.ContributesBinding
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import java.sql.SQLException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@SingleIn(BootstrapScope::class)
@ContributesBinding(BootstrapScope::class)
@Inject
class SqliteLogStore(
  private val queries: LogStoreQueries,
  @LogDriver private val dbContext: CoroutineContext,
  private val config: SqliteLogStoreConfig,
  private val logger: LogDriverLogger,
  private val dbDeleter: SqlDbDeleter,
) : LogStore {

  private val dbMutex = Mutex()

  /**
   * Volatile so that [onAppBackground] and [emergencyFlushOnCrash] see that the db is gone once
   * [destroyDatabase] has run.
   */
  @Volatile
  private var dbUnavailable = false

  private val logBuffer = LogBuffer()

  /**
   * Estimate of how many logs are in the database. Null until the first query to or write into
   * the database.
   */
  private var totalLogsInDbCount: Int? = null

  override suspend fun add(
    logPlatform: String,
    eventName: String,
    payload: () -> ByteArray
  ): Boolean {
    val payloadBytes = serialize(logPlatform, eventName, payload) ?: return false
    logBuffer.add(SelectOldestLogs(logPlatform, payloadBytes))
    flushAndTrim()
    return true
  }

  private fun serialize(
    logPlatform: String,
    eventName: String,
    payload: () -> ByteArray
  ): ByteArray? {
    val payloadBytes: ByteArray
    try {
      payloadBytes = payload()
    } catch (throwable: Throwable) {
      logger.log(EventSerializationFailed(logPlatform, eventName, throwable))
      return null
    }
    if (payloadBytes.size > config.maxEventSizeBytes) {
      logger.log(EventTooLarge(logPlatform, eventName, payloadBytes.size, config.maxEventSizeBytes))
      return null
    }

    return payloadBytes
  }

  /**
   * Flush buffer to the database, unless the database has been destroyed, in which case just
   * discard oldest from buffer if it's full.
   */
  private suspend fun flushAndTrim() {
    val flushThreshold = if (dbUnavailable) {
      config.maxLogCountWhenDbUnavailable
    } else {
      config.bufferFlushSize
    }

    // Skip if the threshold hasn't been reached or if another caller holds the lock; the check is
    // repeated once the lock is held.
    if (logBuffer.size < flushThreshold || dbMutex.isLocked) return
    dbMutex.withLock {
      if (dbUnavailable) {
        if (logBuffer.size >= config.maxLogCountWhenDbUnavailable) {
          val evicted = logBuffer.trim(config.bufferTrimCountWhenDbUnavailable)
          logger.log(LogsEvictedFromBuffer(evicted))
        }
      } else {
        if (logBuffer.size >= config.bufferFlushSize) {
          val logs = logBuffer.drainAsSequence().toList()
          writeToDb(logs, BUFFER_FULL)
        }
      }
    }
  }

  override suspend fun poll(
    max: Int,
    handler: suspend (List<SelectOldestLogs>) -> LogStore.PollTransaction
  ): PollResult {
    // Try to grab the lock. If someone else is in the middle of flushing, we get blocked here.
    dbMutex.withLock {
      // Since we got the lock, we can assume it's safe to iterate over the buffer entirely.
      val (logsFromDb, logsFromBuffer, latestDbCount, pollEmptiedDb, pollEmptiedBuffer) =
        retrieveLogs(max)
      val combinedLogs = logsFromDb + logsFromBuffer

      if (combinedLogs.isEmpty()) return SUCCESS_WAS_EMPTY

      when (handler(combinedLogs)) {
        LogStore.PollTransaction.COMMIT -> deleteUploadedLogs(logsFromDb, latestDbCount)
        LogStore.PollTransaction.ROLLBACK -> {
          rollback(logsFromBuffer)
          return PollResult.FAILED
        }
      }

      return if (pollEmptiedDb && pollEmptiedBuffer) {
        SUCCESS_POLLED_TO_EMPTY
      } else {
        SUCCESS_POLLED_KEEP_POLLING
      }
    }
  }

  private suspend fun retrieveLogs(max: Int): PolledLogs {
    val (logsFromDb, latestDbCount) = if (dbUnavailable) {
      // A count of 0 makes emptyDb true, so only the buffer decides whether polling is done.
      emptyList<SelectOldestLogs>() to 0
    } else {
      // If we know 0 logs are in the db, skip the library call.
      if (totalLogsInDbCount == null || totalLogsInDbCount != 0) {
        withContext(dbContext) {
          try {
            val (logs, newDbCount) = queries.selectOldestLogs(max)
            totalLogsInDbCount = newDbCount
            logs to newDbCount
          } catch (sqliteException: SQLException) {
            destroyDatabase(POLL_FOR_UPLOAD, sqliteException)
            emptyList<SelectOldestLogs>() to 0
          }
        }
      } else {
        emptyList<SelectOldestLogs>() to 0
      }
    }

    // The db is emptied only when every counted row was fetched. For example, a count of 30 with
    // 30 rows returned is empty, while a count of 80 with 50 returned is not.
    val emptyDb = latestDbCount == logsFromDb.size
    // With max 50 and 30 rows from the db, up to 20 logs come from the buffer. The buffer counts
    // as emptied when it held 20 or fewer.
    val remainingForBuffer = max - logsFromDb.size
    val emptyBuffer = remainingForBuffer >= logBuffer.size
    val logsFromBuffer = logBuffer.drop(remainingForBuffer)
    return PolledLogs(logsFromDb, logsFromBuffer, latestDbCount, emptyDb, emptyBuffer)
  }

  private suspend fun deleteUploadedLogs(
    logsFromDb: List<SelectOldestLogs>,
    latestDbCount: Int
  ) {
    if (logsFromDb.isEmpty()) return

    withContext(dbContext) {
      try {
        queries.deleteOldestLogs(logsFromDb.size)
        // Only the oldest rows are deleted, and they are the ones selected in this same locked
        // poll, so the estimate is the earlier count minus the deleted rows.
        totalLogsInDbCount = latestDbCount - logsFromDb.size
      } catch (sqliteException: SQLException) {
        destroyDatabase(DELETE_AFTER_UPLOAD, sqliteException)
      }
    }
  }

  private suspend fun rollback(logsFromBuffer: List<SelectOldestLogs>) {
    if (dbUnavailable) {
      prependToBuffer(logsFromBuffer)
      return
    }

    // The polled buffer logs go ahead of whatever is still buffered, so the db keeps oldest-first
    // order.
    writeToDb(logsFromBuffer + logBuffer.drainAsSequence(), UPLOAD_ROLLBACK)
  }

  private fun prependToBuffer(logsFromBuffer: List<SelectOldestLogs>) {
    // How far the buffer is over the limit for an unavailable db. When not negative, the buffer is
    // trimmed and the given logs are dropped.
    val trimmingCount = logBuffer.size - config.maxLogCountWhenDbUnavailable
    // Worked example with a limit of 100: a buffer of 90 and 15 given logs gives -10, so 5 are
    // dropped and the 10 newest given logs are prepended. At a buffer size of 100 or more, the
    // buffer is trimmed by the excess and every given log is dropped.
    if (trimmingCount >= 0) {
      val trimmed = logBuffer.trim(trimmingCount)
      logger.log(LogsEvictedFromBuffer(logsFromBuffer.size + trimmed))
      return
    } else if (logsFromBuffer.size + trimmingCount > 0) {
      // If the difference between max and current size is smaller than the
      // uploaded Logs size, we will have to drop the extra Logs without trimming
      // the buffer.
      val droppedCount = logsFromBuffer.size + trimmingCount
      logger.log(LogsEvictedFromBuffer(droppedCount))
      // drop() removes the oldest given logs, so the ones kept stay ahead of the newer logs
      // already in the buffer.
      logBuffer.prepend(logsFromBuffer.drop(droppedCount))
      return
    }

    logBuffer.prepend(logsFromBuffer)
  }

  override suspend fun onAppBackground() {
    if (dbUnavailable) return
    dbMutex.withLock {
      // Double check now we have the lock
      if (dbUnavailable) return
      if (logBuffer.size == 0) return

      // Send logBuffer to DB
      val logs = logBuffer.drainAsSequence().toList()
      writeToDb(logs, APP_BACKGROUNDED)
    }
  }

  override fun emergencyFlushOnCrash() {
    if (dbUnavailable) return

    val sizeAtStart = logBuffer.size
    logger.log(EmergencyFlushAttempted(sizeAtStart))
    val flushThread = Thread {
      Thread.currentThread().priority = Thread.MAX_PRIORITY

      try {
        queries.insertBatch(logBuffer.drainAsSequence())
        logger.log(EmergencyFlushSucceeded(sizeAtStart))
      } catch (throwable: Throwable) {
        // Throwable is caught so a failing flush is only logged and cannot raise a second error
        // while crashing.
        logger.log(EmergencyFlushFailed(sizeAtStart, throwable))
      }
    }
    flushThread.start()
    // Waits at most 100 ms so the crash path is never held up by a slow insert. The thread may
    // still be running when this returns.
    flushThread.join(100)
  }

  private suspend fun writeToDb(
    logs: List<SelectOldestLogs>,
    reason: FlushedBufferToDb.Reason
  ) {
    withContext(dbContext) {
      try {
        val maxLogCount = config.maxLogCount
        val result = queries.insertBatchEvictingOldest(logs, maxLogCount)
        totalLogsInDbCount = result.totalCount
        logger.log(FlushedBufferToDb(logs.size, reason, result.totalCount, maxLogCount, result.evicted))
      } catch (sqliteException: SQLException) {
        // Put the logs back into the buffer before the db is deleted.
        prependToBuffer(logs)
        destroyDatabase(FLUSH_TO_DB, sqliteException)
      }
    }
  }

  private fun destroyDatabase(
    trigger: DatabaseDestroyed.Trigger,
    cause: SQLException?,
  ) {
    logger.log(DatabaseDestroyed(trigger, cause, totalLogsInDbCount))
    dbUnavailable = true
    // Setting the count to 0 makes retrieveLogs skip the query from now on. The log call above
    // still reports the count from before the reset.
    totalLogsInDbCount = 0
    dbDeleter.deleteDatabase()
  }

  private data class PolledLogs(
    val polledFromDb: List<SelectOldestLogs>,
    val polledFromBuffer: List<SelectOldestLogs>,
    val latestDbCount: Int,
    val emptyDb: Boolean,
    val emptyBuffer: Boolean,
  )
}
