package com.squareup.util

import android.app.PendingIntent
import android.os.Build

object PendingIntents {
  /** [PendingIntent.FLAG_MUTABLE] where it exists (API 31): mutable is the default before it. */
  val FLAG_MUTABLE_SUPPORT: Int = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
}
