// Stand-in for the maker's workflow1 UI library's AndroidX support: the lifecycle, back-press and
// saved state owners of the views a container shows.
package com.squareup.workflow1.ui.androidx

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.findViewTreeOnBackPressedDispatcherOwner
import androidx.activity.setViewTreeOnBackPressedDispatcherOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import com.squareup.workflow1.ui.ViewEnvironment

object WorkflowAndroidXSupport {
  /** The back-press dispatcher owner of [view]'s tree, or of the context (an activity) it is in. */
  @Suppress("UNUSED_PARAMETER")
  fun onBackPressedDispatcherOwner(environment: ViewEnvironment, view: View): OnBackPressedDispatcherOwner? =
    view.findViewTreeOnBackPressedDispatcherOwner() ?: view.context.contexts().firstNotNullOfOrNull { it as? OnBackPressedDispatcherOwner }

  /** The saved state registry owner of [view]'s tree, or of the context (an activity) it is in. */
  fun stateRegistryOwnerFromViewTreeOrContext(view: View): SavedStateRegistryOwner? =
    view.findViewTreeSavedStateRegistryOwner() ?: view.context.contexts().firstNotNullOfOrNull { it as? SavedStateRegistryOwner }

  /** This context and those it wraps. */
  private fun Context.contexts(): Sequence<Context> = generateSequence(this) { (it as? ContextWrapper)?.baseContext }
}

/**
 * The lifecycle of a view a container shows: it follows the lifecycle of the view's parent while
 * the view is attached, and ends when the view is detached after [destroyOnDetach].
 */
class WorkflowLifecycleOwner private constructor(private val view: View) :
  LifecycleOwner, View.OnAttachStateChangeListener, LifecycleEventObserver {
  private val registry = LifecycleRegistry(this)
  private var parentLifecycle: Lifecycle? = null
  private var destroyOnDetach = false

  override val lifecycle: Lifecycle get() = registry

  /** Ends this lifecycle when the view is detached; at once if it is not attached. */
  fun destroyOnDetach() {
    destroyOnDetach = true
    if (!view.isAttachedToWindow) destroy()
  }

  override fun onViewAttachedToWindow(v: View) {
    parentLifecycle = ((view.parent as? View)?.findViewTreeLifecycleOwner() ?: view.context as? LifecycleOwner)
      ?.lifecycle?.also { it.addObserver(this) }
  }

  override fun onViewDetachedFromWindow(v: View) {
    parentLifecycle?.removeObserver(this)
    parentLifecycle = null
    if (destroyOnDetach) destroy()
  }

  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    if (registry.currentState != Lifecycle.State.DESTROYED) registry.currentState = source.lifecycle.currentState
  }

  private fun destroy() {
    view.removeOnAttachStateChangeListener(this)
    if (registry.currentState == Lifecycle.State.INITIALIZED) registry.currentState = Lifecycle.State.CREATED
    registry.currentState = Lifecycle.State.DESTROYED
  }

  companion object {
    /** Gives [view] a lifecycle of its own, and [onBackPressedDispatcherOwner] as its back-press owner. */
    fun installOn(view: View, onBackPressedDispatcherOwner: OnBackPressedDispatcherOwner?) {
      val owner = WorkflowLifecycleOwner(view)
      view.addOnAttachStateChangeListener(owner)
      if (view.isAttachedToWindow) owner.onViewAttachedToWindow(view)
      view.setViewTreeLifecycleOwner(owner)
      onBackPressedDispatcherOwner?.let { view.setViewTreeOnBackPressedDispatcherOwner(it) }
    }

    /** The lifecycle [installOn] gave [view], if any. */
    fun get(view: View): WorkflowLifecycleOwner? =
      (view.findViewTreeLifecycleOwner() as? WorkflowLifecycleOwner)?.takeIf { it.view == view }
  }
}
