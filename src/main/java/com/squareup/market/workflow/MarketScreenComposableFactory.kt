/*
 * Builds a Workflow ScreenComposableFactory from a plain composable lambda. The reified helper
 * records the screen's class as the factory type, and Content republishes the given
 * ViewEnvironment through LocalWorkflowEnvironment before it calls the lambda, so nested
 * renderings read the environment from the composition.
 */
package com.squareup.market.workflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.compose.LocalWorkflowEnvironment
import com.squareup.workflow1.ui.compose.ScreenComposableFactory
import kotlin.reflect.KClass

/**
 * The factory that draws each rendering of [ScreenT] with [content], in the environment the
 * container hands it (read as [LocalWorkflowEnvironment]).
 */
inline fun <reified ScreenT : Screen> marketScreenComposableFactory(
  noinline content: @Composable (ScreenT) -> Unit,
): ScreenComposableFactory<ScreenT> = MarketScreenComposableFactory(ScreenT::class, content)

/**
 * PublishedApi lets the public inline helper construct this internal class.
 */
@PublishedApi
internal class MarketScreenComposableFactory<ScreenT : Screen>(
  override val type: KClass<in ScreenT>,
  private val content: @Composable (ScreenT) -> Unit,
) : ScreenComposableFactory<ScreenT> {
  @Composable
  override fun Content(rendering: ScreenT, environment: ViewEnvironment) {
    CompositionLocalProvider(LocalWorkflowEnvironment provides environment) { content(rendering) }
  }
}
