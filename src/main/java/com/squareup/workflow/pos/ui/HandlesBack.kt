package com.squareup.workflow.pos.ui

import android.view.View
import com.squareup.pos.backhandler.BackHandler
import com.squareup.pos.backhandler.RealPosBackHandlerDispatcher
import com.squareup.util.Views
import java.util.WeakHashMap

private val dispatchersForChildren = WeakHashMap<View, RealPosBackHandlerDispatcher>()

/**
 * Makes the back handlers of the views under [view] join [dispatcher] while they are attached; a
 * host sets one on its root view and gives it the back presses.
 */
fun setBackHandlerDispatcherForChildren(view: View, dispatcher: RealPosBackHandlerDispatcher) {
  dispatchersForChildren[view] = dispatcher
}

/** A view that takes back presses through the handler set on it. */
interface HandlesBack {
  object Helper {
    /** Sets [view]'s back handler: while [view] is attached, it joins the dispatcher of its nearest parent that has one. */
    fun setBackHandler(view: View, handler: BackHandler) {
      view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        private var joined: RealPosBackHandlerDispatcher? = null

        override fun onViewAttachedToWindow(v: View) {
          joined = Views.getParents(view).firstNotNullOfOrNull { dispatchersForChildren[it as? View] }
          joined?.add(handler)
        }

        override fun onViewDetachedFromWindow(v: View) {
          joined?.remove(handler)
          joined = null
        }
      })
    }
  }
}
