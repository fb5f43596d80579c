package com.squareup.common.persistence.db

/** One stored log: the platform it is for and its serialized payload. */
class SelectOldestLogs(
  val logPlatform: String,
  val payload: ByteArray,
)
