package com.squareup.workflow.pos.ui

import android.view.View
import com.squareup.pos.backhandler.BackHandler
import com.squareup.pos.backhandler.RealPosBackHandlerDispatcher
import java.util.WeakHashMap

private val dispatchersForChildren = WeakHashMap<View, RealPosBackHandlerDispatcher>()

/** Makes the back handlers of the views under [view] join [dispatcher] while they are attached. */
fun setBackHandlerDispatcherForChildren(view: View, dispatcher: RealPosBackHandlerDispatcher) {
  dispatchersForChildren[view] = dispatcher
}

/** A view that takes back presses through the handler set on it. */
interface HandlesBack {
  object Helper {
    private val handlers = WeakHashMap<View, BackHandler>()

    /**
     * Sets [view]'s back handler, which the host calls through [getBackHandler]; while [view] is
     * attached, it also joins the dispatcher of its nearest parent that has one.
     */
    fun setBackHandler(view: View, handler: BackHandler) {
      handlers[view] = handler
      view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        private var joined: RealPosBackHandlerDispatcher? = null

        override fun onViewAttachedToWindow(v: View) {
          joined = generateSequence(view.parent) { it.parent }.firstNotNullOfOrNull { dispatchersForChildren[it as? View] }
          joined?.add(handler)
        }

        override fun onViewDetachedFromWindow(v: View) {
          joined?.remove(handler)
          joined = null
        }
      })
    }

    fun getBackHandler(view: View): BackHandler? = handlers[view]
  }
}
