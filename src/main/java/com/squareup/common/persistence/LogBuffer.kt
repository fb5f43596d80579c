package com.squareup.common.persistence

import com.squareup.common.persistence.db.SelectOldestLogs

/** The logs not yet written to the database, oldest first. Safe to use from any thread. */
class LogBuffer {
  private val logs = ArrayDeque<SelectOldestLogs>()

  val size: Int
    get() = synchronized(logs) { logs.size }

  fun add(log: SelectOldestLogs) {
    synchronized(logs) { logs.addLast(log) }
  }

  /** Puts [olderLogs] ahead of the logs held, keeping their order. */
  fun prepend(olderLogs: List<SelectOldestLogs>) {
    synchronized(logs) { logs.addAll(0, olderLogs) }
  }

  /** Removes and returns up to [count] of the oldest logs. */
  fun drop(count: Int): List<SelectOldestLogs> = synchronized(logs) {
    List(minOf(count, logs.size)) { logs.removeFirst() }
  }

  /** Removes up to [count] of the oldest logs and returns how many were removed. */
  fun trim(count: Int): Int = drop(count).size

  /** Removes every log held and returns them, oldest first. */
  fun drainAsSequence(): Sequence<SelectOldestLogs> = drop(Int.MAX_VALUE).asSequence()
}
