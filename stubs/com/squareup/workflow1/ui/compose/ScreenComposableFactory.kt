// Stand-in for the maker's workflow1 UI Compose library: a factory that draws the renderings of one Screen type.
package com.squareup.workflow1.ui.compose

import androidx.compose.runtime.Composable
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.ViewEnvironment
import kotlin.reflect.KClass

/** Draws each rendering of [type] that a container shows, in the container's [ViewEnvironment]. */
interface ScreenComposableFactory<in ScreenT : Screen> {
  val type: KClass<in ScreenT>

  @Composable
  fun Content(rendering: ScreenT, environment: ViewEnvironment)
}
