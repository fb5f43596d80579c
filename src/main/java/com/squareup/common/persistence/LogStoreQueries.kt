package com.squareup.common.persistence

import com.squareup.common.persistence.db.SelectOldestLogs
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException

/**
 * The log table of the SQLite database in [dbFile], oldest log first. Each call throws
 * [SQLException] when the database fails. The database is opened on first use, and again after
 * [deleteDatabase].
 */
class LogStoreQueries(private val dbFile: File) : SqlDbDeleter {
  private var connection: Connection? = null

  class InsertResult(
    val totalCount: Int,
    val evicted: Int,
  )

  /** The oldest [max] logs, and how many logs the table holds. */
  @Synchronized
  fun selectOldestLogs(max: Int): Pair<List<SelectOldestLogs>, Int> = transaction {
    val logs = prepareStatement(
      "SELECT log_platform, payload FROM logs ORDER BY id LIMIT ?",
    ).use { statement ->
      statement.setInt(1, max)
      val rows = statement.executeQuery()
      buildList { while (rows.next()) add(SelectOldestLogs(rows.getString(1), rows.getBytes(2))) }
    }
    logs to count()
  }

  @Synchronized
  fun deleteOldestLogs(count: Int) {
    transaction { deleteOldest(count) }
  }

  @Synchronized
  fun insertBatch(logs: Sequence<SelectOldestLogs>) {
    transaction { insert(logs) }
  }

  /** Inserts [logs], then deletes the oldest logs beyond [maxLogCount]. */
  @Synchronized
  fun insertBatchEvictingOldest(
    logs: List<SelectOldestLogs>,
    maxLogCount: Int,
  ): InsertResult = transaction {
    insert(logs.asSequence())
    val evicted = maxOf(count() - maxLogCount, 0)
    deleteOldest(evicted)
    InsertResult(totalCount = count(), evicted = evicted)
  }

  /** Closes the database and deletes its file. */
  @Synchronized
  override fun deleteDatabase() {
    try {
      connection?.close()
    } catch (_: SQLException) {
      // The file goes anyway.
    }
    connection = null
    dbFile.delete()
  }

  private fun <T> transaction(block: Connection.() -> T): T {
    val db = connection ?: DriverManager.getConnection("jdbc:sqlite:${dbFile.path}").also {
      connection = it
      it.createStatement().use { statement ->
        statement.execute(
          "CREATE TABLE IF NOT EXISTS logs (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "log_platform TEXT NOT NULL, payload BLOB NOT NULL)",
        )
      }
      it.autoCommit = false
    }
    try {
      return db.block().also { db.commit() }
    } catch (exception: SQLException) {
      db.rollback()
      throw exception
    }
  }

  private fun Connection.count(): Int = createStatement().use { statement ->
    statement.executeQuery("SELECT COUNT(*) FROM logs").run { next(); getInt(1) }
  }

  private fun Connection.insert(logs: Sequence<SelectOldestLogs>) {
    prepareStatement("INSERT INTO logs (log_platform, payload) VALUES (?, ?)").use { statement ->
      for (log in logs) {
        statement.setString(1, log.logPlatform)
        statement.setBytes(2, log.payload)
        statement.addBatch()
      }
      statement.executeBatch()
    }
  }

  private fun Connection.deleteOldest(count: Int) {
    prepareStatement(
      "DELETE FROM logs WHERE id IN (SELECT id FROM logs ORDER BY id LIMIT ?)",
    ).use { statement ->
      statement.setInt(1, count)
      statement.executeUpdate()
    }
  }
}
