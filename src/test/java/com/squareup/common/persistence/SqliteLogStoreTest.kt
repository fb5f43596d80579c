/*
 * Checks SqliteLogStore end to end against a real SQLite file in a temporary directory. Logs are
 * buffered in memory, flushed to the database in batches, polled under a commit or rollback
 * answer, and flushed again when the app goes to the background or crashes. The small config
 * numbers make each limit trip within a few calls. The store reports what it does through logcat,
 * so a logger installed in init captures the messages and tests match them by prefix; tearDown
 * uninstalls it and deletes the directory.
 */
package com.squareup.common.persistence

import com.squareup.common.persistence.LogStore.PollTransaction
import com.squareup.common.persistence.LogStore.PollTransaction.COMMIT
import com.squareup.common.persistence.LogStore.PollTransaction.ROLLBACK
import com.squareup.logdriver.internal.LogDriverLogger
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import logcat.LogPriority
import logcat.LogcatLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SqliteLogStoreTest {
  private val dir = Files.createTempDirectory("logs").toFile()
  private val dbFile = File(dir, "logs.db")
  private val events = mutableListOf<String>()
  /**
   * Payloads over 10 bytes are refused, the buffer flushes at 3 logs, and the db keeps 4. Without
   * a db, the buffer holds 5 and drops its 2 oldest when full.
   */
  private val config = SqliteLogStoreConfig(
    maxEventSizeBytes = 10,
    bufferFlushSize = 3,
    maxLogCount = 4,
    maxLogCountWhenDbUnavailable = 5,
    bufferTrimCountWhenDbUnavailable = 2,
  )

  init {
    LogcatLogger.install(object : LogcatLogger {
      override fun log(priority: LogPriority, tag: String, message: String) {
        // Guarded because the store may log from Dispatchers.IO threads while the test reads the
        // list.
        synchronized(events) { events += message }
      }
    })
  }

  @After fun tearDown() {
    LogcatLogger.uninstall()
    dir.deleteRecursively()
  }

  private fun newStore(): SqliteLogStore {
    val queries = LogStoreQueries(dbFile)
    // The same LogStoreQueries is passed for both query parameters.
    return SqliteLogStore(queries, Dispatchers.IO, config, LogDriverLogger(), queries)
  }

  private suspend fun LogStore.add(vararg names: String) = names.forEach { add("android", it) { it.toByteArray() } }

  /** Polls [max] logs, answering [answer]; returns the result and the payloads handed over. */
  private suspend fun LogStore.poll(max: Int, answer: PollTransaction): Pair<PollResult, String> {
    var polled = ""
    // Payloads are joined in the order they are handed over, so the string shows both which logs
    // were polled and their order.
    val result = poll(max) { logs -> polled = logs.joinToString("") { String(it.payload) }; answer }
    return result to polled
  }

  private fun events(name: String) = synchronized(events) { events.filter { it.startsWith(name) } }

  @Test fun addPollRollbackCommitAndFlush() = runBlocking {
    val store = newStore()
    store.add("a", "b", "c", "d", "e") // a, b and c fill the buffer and go to the db.
    // 11 bytes is one over maxEventSizeBytes. Both refused adds return false and each logs one
    // event.
    assertFalse(store.add("android", "big") { ByteArray(11) })
    assertFalse(store.add("android", "broken") { error("no payload") })
    assertEquals(listOf(1, 1), listOf(events("EventTooLarge").size, events("EventSerializationFailed").size))

    // The poll hands over a to d, taken across the db and the buffer, and ROLLBACK makes the
    // result FAILED.
    assertEquals(PollResult.FAILED to "abcd", store.poll(4, ROLLBACK))
    // The rollback wrote d and e to the db, which then held 5 and dropped its oldest, a.
    assertEquals(1, events("FlushedBufferToDb(logCount=2, reason=UPLOAD_ROLLBACK, dbLogCount=4, maxLogCount=4, evictedCount=1)").size)
    // COMMIT removes the three handed over, and the result is KEEP_POLLING because e still
    // remains.
    assertEquals(PollResult.SUCCESS_POLLED_KEEP_POLLING to "bcd", store.poll(3, COMMIT))
    store.add("f")
    // POLLED_TO_EMPTY means fewer logs remained than max; the next poll finds nothing at all.
    assertEquals(PollResult.SUCCESS_POLLED_TO_EMPTY to "ef", store.poll(5, COMMIT))
    assertEquals(PollResult.SUCCESS_WAS_EMPTY to "", store.poll(5, COMMIT))

    store.add("g")
    store.onAppBackground()
    store.add("h")
    store.emergencyFlushOnCrash()
    val deadline = System.currentTimeMillis() + 10_000
    // The crash flush finishes off this thread, so the test waits up to 10 s for its success
    // message before it opens a second store on the same file.
    while (events("EmergencyFlushSucceeded(logCount=1)").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    // A store opened after the crash finds both.
    assertEquals(PollResult.SUCCESS_POLLED_TO_EMPTY to "gh", newStore().poll(5, COMMIT))
  }

  @Test fun databaseFailingMidwayIsDeletedAndLogsStayInMemory() = runBlocking {
    val store = newStore()
    store.add("a", "b", "c")
    // Dropping the table under the open store makes its next flush fail.
    DriverManager.getConnection("jdbc:sqlite:${dbFile.path}").use { it.createStatement().execute("DROP TABLE logs") }

    store.add("d", "e", "f") // The flush fails: the db goes, d, e and f stay in memory.
    assertEquals(1, events("DatabaseDestroyed(trigger=FLUSH_TO_DB").size)
    assertFalse(dbFile.exists())
    // Without a db, a rollback keeps d, e and f in the buffer.
    assertEquals(PollResult.FAILED to "def", store.poll(10, ROLLBACK))
    store.add("g", "h") // Full at 5: the 2 oldest go.
    // Only the buffer eviction is logged, counting 2 logs.
    assertEquals(listOf("LogsEvictedFromBuffer(logCount=2)"), events("LogsEvicted"))
    store.onAppBackground()
    store.emergencyFlushOnCrash()
    assertFalse(dbFile.exists())
    // d and e were evicted, so f and g are the oldest left, and h follows on the next poll.
    assertEquals(PollResult.SUCCESS_POLLED_KEEP_POLLING to "fg", store.poll(2, COMMIT))
    assertEquals(PollResult.SUCCESS_POLLED_TO_EMPTY to "h", store.poll(2, COMMIT))
    // With the db deleted, the background and crash flushes log no EmergencyFlush message and
    // leave the file absent.
    assertTrue(events("EmergencyFlush").isEmpty())
  }
}
