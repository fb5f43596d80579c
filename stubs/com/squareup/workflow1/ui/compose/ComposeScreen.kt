// Stand-in for the maker's workflow1 UI Compose library: a rendering that draws itself.
package com.squareup.workflow1.ui.compose

import androidx.compose.runtime.Composable
import com.squareup.workflow1.ui.Screen

/** A rendering drawn by its own [Content], in the [LocalWorkflowEnvironment] of its container. */
interface ComposeScreen : Screen {
  @Composable
  fun Content()
}
