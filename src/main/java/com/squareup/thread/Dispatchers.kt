package com.squareup.thread

import dev.zacsweers.metro.Qualifier

/** The coroutine context for blocking IO work. */
@Qualifier
annotation class IO

/** The coroutine context for CPU-bound work. */
@Qualifier
annotation class Computation
