// Stand-in for the maker's workflow1 library: workers, the asynchronous jobs a workflow runs while rendering them.
package com.squareup.workflow1

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

interface Worker<out OutputT> {
  fun run(): Flow<OutputT>

  /** Whether this worker, rendered in place of [otherWorker], may leave the running one going. */
  fun doesSameWorkAs(otherWorker: Worker<*>): Boolean = otherWorker::class == this::class

  companion object {
    /** Emits once after [delayMs]; a timer with another [key] restarts. */
    fun timer(delayMs: Long, key: String = ""): Worker<Unit> = TimerWorker(delayMs, key)
  }
}

private class TimerWorker(val delayMs: Long, val key: String) : Worker<Unit> {
  override fun run() = flow {
    delay(delayMs)
    emit(Unit)
  }

  override fun doesSameWorkAs(otherWorker: Worker<*>) = otherWorker is TimerWorker && otherWorker.key == key
}

private class FlowWorker<T>(val flow: Flow<T>) : Worker<T> {
  override fun run() = flow
}

fun <T> Flow<T>.asWorker(): Worker<T> = FlowWorker(this)
