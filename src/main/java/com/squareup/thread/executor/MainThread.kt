package com.squareup.thread.executor

import java.util.concurrent.Executor

/** Runs work on the main thread. Every member may be called from any thread. */
interface MainThread : Executor {
  fun executeDelayed(runnable: Runnable, delayMs: Long)

  /** Withdraws [runnable] if it has not run yet. */
  fun cancel(runnable: Runnable)
}
