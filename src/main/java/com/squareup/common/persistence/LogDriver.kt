package com.squareup.common.persistence

import dev.zacsweers.metro.Qualifier

/** The coroutine context that the log store's database work runs on. */
@Qualifier
annotation class LogDriver
