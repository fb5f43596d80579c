package com.squareup.common.persistence

/** Limits of [SqliteLogStore]. */
data class SqliteLogStoreConfig(
  /** Logs whose payload is larger than this are refused. */
  val maxEventSizeBytes: Int,
  /** The buffer is written to the database when it holds this many logs. */
  val bufferFlushSize: Int,
  /** The database keeps at most this many logs, dropping the oldest. */
  val maxLogCount: Int,
  /** Without a database, the buffer holds at most this many logs... */
  val maxLogCountWhenDbUnavailable: Int,
  /** ...and drops this many of the oldest when it is full. */
  val bufferTrimCountWhenDbUnavailable: Int,
)
