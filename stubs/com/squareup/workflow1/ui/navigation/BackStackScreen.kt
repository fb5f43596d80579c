// Stand-in for the maker's workflow1 UI navigation library: back stacks, and the view state their
// containers keep for the screens below the top.
package com.squareup.workflow1.ui.navigation

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner
import com.squareup.workflow1.ui.Compatible
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.ScreenViewHolder
import com.squareup.workflow1.ui.ViewEnvironmentKey
import com.squareup.workflow1.ui.screen

/** A stack of screens: [top] is shown, [backStack] holds those below it, bottom first. */
class BackStackScreen<out StackedT : Screen> private constructor(val frames: List<StackedT>) : Screen {
  constructor(bottom: StackedT, vararg rest: StackedT) : this(listOf(bottom) + rest)

  val top: StackedT get() = frames.last()
  val backStack: List<StackedT> get() = frames.dropLast(1)

  fun <R : Screen> map(transform: (StackedT) -> R): BackStackScreen<R> = BackStackScreen(frames.map(transform))
}

/** Whether the screen shown has screens below it to go back to. */
enum class BackStackConfig {
  None, First, CanGoBack;

  companion object : ViewEnvironmentKey<BackStackConfig>() {
    override val default = None
  }
}

object BackStackContainer {
  /** A back stack container's saved state: its view's own, and the [savedViewState] of its cache. */
  class SavedState : View.BaseSavedState {
    val savedViewState: Bundle

    constructor(superState: Parcelable, savedViewState: Bundle) : super(superState) {
      this.savedViewState = savedViewState
    }

    private constructor(source: Parcel) : super(source) {
      savedViewState = checkNotNull(source.readBundle(SavedState::class.java.classLoader))
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
      super.writeToParcel(out, flags)
      out.writeBundle(savedViewState)
    }

    companion object {
      @JvmField val CREATOR = object : Parcelable.Creator<SavedState> {
        override fun createFromParcel(source: Parcel) = SavedState(source)
        override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
      }
    }
  }
}

/**
 * The view state of the screens below the top of a back stack, by [Compatible.keyFor]: saved when a
 * screen is covered, given back to its new view when it is shown again.
 */
class ViewStateCache {
  private val states = mutableMapOf<String, SparseArray<Parcelable>>()
  private var registry: SavedStateRegistry? = null
  private var registryKey: String? = null

  /** Forgets the state of every screen not among [retaining]. */
  fun prune(retaining: Collection<Screen>) {
    states.keys.retainAll(retaining.map { Compatible.keyFor(it) }.toSet())
  }

  /**
   * [newHolder] was just built for the top of the stack and [retainedRenderings] lie below it:
   * gives the new view its saved state and saves [oldHolderMaybe]'s, if it stays in the stack.
   */
  fun update(retainedRenderings: Collection<Screen>, oldHolderMaybe: ScreenViewHolder<*>?, newHolder: ScreenViewHolder<*>) {
    val newScreen = newHolder.view.screen
    prune(retainedRenderings + newScreen)
    states.remove(Compatible.keyFor(newScreen))?.let { newHolder.view.restoreHierarchyState(it) }
    val old = oldHolderMaybe?.view ?: return
    val oldKey = Compatible.keyFor(old.screen)
    if (retainedRenderings.any { Compatible.keyFor(it) == oldKey }) {
      states[oldKey] = SparseArray<Parcelable>().also { old.saveHierarchyState(it) }
    }
  }

  fun save(): Bundle = Bundle().apply { states.forEach { (key, state) -> putSparseParcelableArray(key, state) } }

  fun restore(saved: Bundle) {
    states.clear()
    saved.keySet().forEach { key -> saved.getSparseParcelableArray<Parcelable>(key)?.let { states[key] = it } }
  }

  /** Keeps this cache in [owner]'s saved state registry under [key], taking what it restored. */
  fun attachToParentRegistryOwner(key: String, owner: SavedStateRegistryOwner?) {
    val registry = owner?.savedStateRegistry ?: return
    if (registry.isRestored) registry.consumeRestoredStateForKey(key)?.let(::restore)
    registry.registerSavedStateProvider(key) { save() }
    this.registry = registry
    registryKey = key
  }

  fun detachFromParentRegistry() {
    registryKey?.let { registry?.unregisterSavedStateProvider(it) }
    registry = null
    registryKey = null
  }
}
