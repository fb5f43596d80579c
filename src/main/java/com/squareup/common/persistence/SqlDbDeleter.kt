package com.squareup.common.persistence

/** Deletes the log database, for a fresh start after it failed. */
fun interface SqlDbDeleter {
  fun deleteDatabase()
}
