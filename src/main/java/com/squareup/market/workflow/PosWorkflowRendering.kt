package com.squareup.market.workflow

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.squareup.workflow1.ui.Compatible
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.ScreenViewHolder
import com.squareup.workflow1.ui.ViewEnvironmentKey
import com.squareup.workflow1.ui.compose.LocalWorkflowEnvironment
import com.squareup.workflow1.ui.compose.toComposableFactory
import com.squareup.workflow1.ui.show
import com.squareup.workflow1.ui.startShowing
import com.squareup.workflow1.ui.toViewFactory

/** True draws screens by their view factories, those of the legacy design, even where they draw in Compose. */
object ForceLegacyViewFactories : ViewEnvironmentKey<Boolean>() {
  override val default = false
}

/**
 * Draws [screen] in the [LocalWorkflowEnvironment]: through its Compose factory, or else in the view
 * its view factory builds. A screen that its view can't show gets a new one.
 */
@Composable
fun PosWorkflowRendering(screen: Screen, modifier: Modifier = Modifier) {
  val environment = LocalWorkflowEnvironment.current
  key(Compatible.keyFor(screen)) {
    Box(modifier, propagateMinConstraints = true) {
      val composable = if (environment[ForceLegacyViewFactories]) null else screen.toComposableFactory(environment)
      if (composable != null) {
        composable.Content(screen, environment)
      } else {
        val holder = remember { arrayOfNulls<ScreenViewHolder<Screen>>(1) }
        AndroidView(
          factory = { context -> screen.toViewFactory(environment).startShowing(screen, environment, context).also { holder[0] = it }.view },
          update = { holder[0]?.show(screen, environment) },
        )
      }
    }
  }
}

@Composable
@JvmName("PosWorkflowRenderingOf")
fun Screen.PosWorkflowRendering(modifier: Modifier = Modifier) = PosWorkflowRendering(this, modifier)

/** Calls [onBack] on a back press, while this is composed. */
@Composable
fun PosBackHandler(onBack: () -> Unit) = BackHandler(onBack = onBack)
