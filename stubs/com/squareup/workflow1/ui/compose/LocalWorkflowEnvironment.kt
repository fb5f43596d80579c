// Stand-in for the maker's workflow1 UI Compose library: the ViewEnvironment of the composition.
package com.squareup.workflow1.ui.compose

import androidx.compose.runtime.staticCompositionLocalOf
import com.squareup.workflow1.ui.ViewEnvironment

/** The [ViewEnvironment] that composables are shown in; an empty one outside any container. */
val LocalWorkflowEnvironment = staticCompositionLocalOf { ViewEnvironment() }
