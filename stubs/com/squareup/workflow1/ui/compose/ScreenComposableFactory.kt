// Stand-in for the maker's workflow1 UI Compose library: a factory that draws the renderings of one Screen type.
package com.squareup.workflow1.ui.compose

import androidx.compose.runtime.Composable
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.ViewRegistry
import kotlin.reflect.KClass

/** Draws each rendering of [type] that a container shows, in the container's [ViewEnvironment]. */
interface ScreenComposableFactory<in ScreenT : Screen> : ViewRegistry.Entry<ScreenT> {
  override val type: KClass<in ScreenT>

  @Composable
  fun Content(rendering: ScreenT, environment: ViewEnvironment)
}

/**
 * The factory that draws this rendering in Compose: the one the environment's [ViewRegistry] holds
 * for its type, or, for a [ComposeScreen], its own [ComposeScreen.Content]. Null when there is none.
 */
@Suppress("UNCHECKED_CAST")
fun <ScreenT : Screen> ScreenT.toComposableFactory(environment: ViewEnvironment): ScreenComposableFactory<ScreenT>? =
  environment[ViewRegistry].getEntryFor(this, ScreenComposableFactory::class) as ScreenComposableFactory<ScreenT>?
    ?: (this as? ComposeScreen)?.let { ComposeScreenFactory as ScreenComposableFactory<ScreenT> }

private object ComposeScreenFactory : ScreenComposableFactory<ComposeScreen> {
  override val type = ComposeScreen::class

  @Composable
  override fun Content(rendering: ComposeScreen, environment: ViewEnvironment) = rendering.Content()
}
