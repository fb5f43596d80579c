// Stand-in for the maker's workflow1 UI library: views that show renderings, built by factories
// looked up by rendering type.
package com.squareup.workflow1.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import com.squareup.workflow1.ui.compose.LocalWorkflowEnvironment
import com.squareup.workflow1.ui.compose.toComposableFactory
import java.util.WeakHashMap
import kotlin.reflect.KClass

/** Builds the view that shows the renderings of [type]. */
interface ScreenViewFactory<in ScreenT : Screen> : ViewRegistry.Entry<ScreenT> {
  override val type: KClass<in ScreenT>

  fun buildView(
    initialRendering: ScreenT,
    initialEnvironment: ViewEnvironment,
    context: Context,
    container: ViewGroup? = null,
  ): ScreenViewHolder<ScreenT>
}

/** Shows each new rendering in a view. */
fun interface ScreenViewRunner<in ScreenT : Screen> {
  fun showRendering(rendering: ScreenT, environment: ViewEnvironment)
}

/** A [view] and the [runner] that shows renderings in it. */
class ScreenViewHolder<in ScreenT : Screen>(
  @Suppress("UNUSED_PARAMETER") initialEnvironment: ViewEnvironment,
  val view: View,
  val runner: ScreenViewRunner<ScreenT>,
)

/** Starts a view just built: [doStart] shows its first rendering. */
fun interface ViewStarter {
  fun startView(view: View, doStart: () -> Unit)
}

private class Showing(val screen: Screen, val environment: ViewEnvironment)

private val showings = WeakHashMap<View, Showing>()

/** The rendering this view shows now. */
val View.screen: Screen get() = checkNotNull(showings[this]) { "$this shows no rendering" }.screen

/** The environment of the rendering this view shows now, or null when it shows none. */
val View.environmentOrNull: ViewEnvironment? get() = showings[this]?.environment

/** Shows [rendering] in this holder's view; the view records it before its runner runs. */
fun <ScreenT : Screen> ScreenViewHolder<ScreenT>.show(rendering: ScreenT, environment: ViewEnvironment) {
  showings[view] = Showing(rendering, environment)
  runner.showRendering(rendering, environment)
}

/** True when this holder's view can show [rendering] in place of the one it shows. */
fun ScreenViewHolder<*>.canShow(rendering: Screen): Boolean = compatible(view.screen, rendering)

/** Builds the view for [initialRendering] and shows it, through [viewStarter]. */
fun <ScreenT : Screen> ScreenViewFactory<ScreenT>.startShowing(
  initialRendering: ScreenT,
  initialEnvironment: ViewEnvironment,
  context: Context,
  container: ViewGroup? = null,
  viewStarter: ViewStarter = ViewStarter { _, doStart -> doStart() },
): ScreenViewHolder<ScreenT> {
  val holder = buildView(initialRendering, initialEnvironment, context, container)
  viewStarter.startView(holder.view) { holder.show(initialRendering, initialEnvironment) }
  return holder
}

/**
 * The factory of this rendering: the one the environment's [ViewRegistry] holds for its type, one
 * that shows a [NamedScreen]'s content, or a [ComposeView] for a rendering drawn in Compose.
 */
@Suppress("UNCHECKED_CAST")
fun <ScreenT : Screen> ScreenT.toViewFactory(environment: ViewEnvironment): ScreenViewFactory<ScreenT> {
  environment[ViewRegistry].getEntryFor(this, ScreenViewFactory::class)?.let { return it as ScreenViewFactory<ScreenT> }
  if (this is NamedScreen<*>) return NamedScreenViewFactory as ScreenViewFactory<ScreenT>
  val composable = checkNotNull(toComposableFactory(environment)) { "No factory shows ${this::class.java.name}" }
  return object : ScreenViewFactory<ScreenT> {
    override val type: KClass<in ScreenT> = Screen::class

    override fun buildView(
      initialRendering: ScreenT,
      initialEnvironment: ViewEnvironment,
      context: Context,
      container: ViewGroup?,
    ): ScreenViewHolder<ScreenT> {
      val showing = mutableStateOf(initialRendering to initialEnvironment)
      val view = ComposeView(context).apply {
        setContent {
          val (rendering, env) = showing.value
          CompositionLocalProvider(LocalWorkflowEnvironment provides env) { composable.Content(rendering, env) }
        }
      }
      return ScreenViewHolder(initialEnvironment, view) { rendering, env -> showing.value = rendering to env }
    }
  }
}

private object NamedScreenViewFactory : ScreenViewFactory<NamedScreen<*>> {
  override val type = NamedScreen::class

  override fun buildView(
    initialRendering: NamedScreen<*>,
    initialEnvironment: ViewEnvironment,
    context: Context,
    container: ViewGroup?,
  ): ScreenViewHolder<NamedScreen<*>> {
    val content: Screen = initialRendering.content
    val inner = content.toViewFactory(initialEnvironment).buildView(content, initialEnvironment, context, container)
    return ScreenViewHolder(initialEnvironment, inner.view) { rendering, env -> inner.runner.showRendering(rendering.content, env) }
  }
}
