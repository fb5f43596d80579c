package com.squareup.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

object Contexts {
  /**
   * Registers [receiver] for broadcasts from the system and this app only. From API 33 a receiver must say
   * so, or registering throws on apps targeting API 34.
   */
  fun safeRegisterReceiver(
    context: Context,
    receiver: BroadcastReceiver,
    filter: IntentFilter
  ): Intent? =
    if (Build.VERSION.SDK_INT >= 33) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter)
    }
}

/** The activity this context is, or wraps; null when there is none. */
tailrec fun Context.getActivityOrNull(): Activity? = when (this) {
  is Activity -> this
  is ContextWrapper -> baseContext.getActivityOrNull()
  else -> null
}
