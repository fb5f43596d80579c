package com.squareup.gson

import dev.zacsweers.metro.Qualifier

/** The app's plain Gson, with no custom type adapters. */
@Qualifier
annotation class SimpleGson
