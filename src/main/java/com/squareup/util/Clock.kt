package com.squareup.util

/** The wall clock, injected so that time can be set in tests. */
interface Clock {
  val currentTimeMillis: Long
}
