package com.squareup.ui.utils.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Runs [effect] once when this enters the composition, and again each time [key] changes. */
@Composable
fun OneShotEffect(key: Any?, effect: () -> Unit) {
  DisposableEffect(key) {
    effect()
    onDispose {}
  }
}
