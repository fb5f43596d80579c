package com.squareup.pos.backhandler

/** Takes a back press while it [isEnabled]. */
interface BackHandler {
  val isEnabled: Boolean

  fun onBack()
}

/** Calls [handler] on a back press while it [isEnabled]. */
class StandardBackHandler(private val handler: () -> Unit) : BackHandler {
  override var isEnabled = true

  override fun onBack() = handler()
}

/** The back handlers of the views under one view: a back press goes to the latest enabled one. */
class RealPosBackHandlerDispatcher : BackHandler {
  private val handlers = mutableListOf<BackHandler>()

  override val isEnabled: Boolean get() = handlers.any { it.isEnabled }

  fun add(handler: BackHandler) {
    handlers += handler
  }

  fun remove(handler: BackHandler) {
    handlers -= handler
  }

  override fun onBack() {
    handlers.lastOrNull { it.isEnabled }?.onBack()
  }
}

/** Gives a back press to [top] when it is enabled, else to [bottom]. */
fun stackedBackHandler(bottom: BackHandler, top: BackHandler): BackHandler = object : BackHandler {
  override val isEnabled: Boolean get() = top.isEnabled || bottom.isEnabled

  override fun onBack() = if (top.isEnabled) top.onBack() else bottom.onBack()
}
