package com.squareup.mortar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import mortar.MortarScope
import mortar.Scoped

/** A coroutine scope whose work is cancelled when this Mortar scope is destroyed. */
fun MortarScope.asCoroutineScope(): CoroutineScope {
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  register(object : Scoped {
    override fun onExitScope() = coroutineScope.cancel()
  })
  return coroutineScope
}
