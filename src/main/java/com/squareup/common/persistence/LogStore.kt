package com.squareup.common.persistence

import com.squareup.common.persistence.db.SelectOldestLogs

/** A queue of serialized logs waiting for upload, oldest first. */
interface LogStore {
  /** Queues the log that [payload] serializes. False when it could not be serialized or is too large. */
  suspend fun add(
    logPlatform: String,
    eventName: String,
    payload: () -> ByteArray
  ): Boolean

  /**
   * Hands up to [max] of the oldest logs to [handler]. They leave the store when it answers
   * [PollTransaction.COMMIT], and stay for a later poll when it answers [PollTransaction.ROLLBACK].
   */
  suspend fun poll(
    max: Int,
    handler: suspend (List<SelectOldestLogs>) -> PollTransaction
  ): PollResult

  /** Moves what is only held in memory to storage, as the process may soon be killed. */
  suspend fun onAppBackground()

  /** Tries to save what is held in memory while the app is crashing, without holding up the crash. */
  fun emergencyFlushOnCrash()

  enum class PollTransaction {
    COMMIT,
    ROLLBACK,
  }
}

enum class PollResult {
  SUCCESS_POLLED_KEEP_POLLING,
  SUCCESS_POLLED_TO_EMPTY,
  SUCCESS_WAS_EMPTY,
  FAILED,
}
