package com.squareup.util

/** A runnable whose [runOnce] runs on the first [run] only. */
abstract class RunnableOnce : Runnable {
  private var ran = false

  abstract fun runOnce()

  final override fun run() {
    if (ran) return
    ran = true
    runOnce()
  }
}
