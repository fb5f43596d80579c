package com.squareup.container.marketoverlay

import android.view.Window
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.squareup.container.inversion.DynamicInsetHandler
import com.squareup.market.workflow.PosWorkflowRendering
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.ui.market.compose.overlays.ComposeOverlay
import com.squareup.ui.market.compose.overlays.composePartialModalOverlayStyle
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.overlays.MarketSoftInputMode
import com.squareup.workflow1.ui.Compatible
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.compose.ComposeScreen
import com.squareup.workflow1.ui.navigation.Overlay
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.flow.FlowCollector

/**
 * A Market overlay: its [content] screen, shown over a body in a window of the overlay's kind. Two
 * overlays are the same one, as a stack changes, when their kind and [modalKey] match.
 */
abstract class MarketOverlay<out C : Screen>(open val content: C) : Overlay, Compatible {
  open val name: String? get() = null

  /** The id of the view that holds the content in a dialog. */
  open val decorViewId: Int get() = R.id.root_market_modal_container
  open val expectsLegacyBackButtonHandling: Boolean get() = false
  open val softInputMode: MarketSoftInputMode get() = MarketSoftInputMode.ADJUST_PAN

  /** The key of the content's screen, with the overlay's name. */
  open val modalKey: String get() = Compatible.keyFor(content, name ?: "")

  final override val compatibilityKey: String get() = "${this::class.java.name}($modalKey)"

  /** This overlay, of the same kind, over the screen [transform] makes of its content. */
  abstract fun <U : Screen> map(transform: (C) -> U): MarketOverlay<U>
}

/** An overlay that the user can cancel (with back, or a tap outside it), which calls [onCancel]. */
abstract class CancellableOverlay<out C : Screen>(content: C, val onCancel: () -> Unit) : MarketOverlay<C>(content)

/** An overlay drawn as a window by [createWindow] in a Compose overlay host. */
interface ComposableWindowOverlay {
  /**
   * The window at [index] in its host: [isTagged] when it is the top one of the active host; while
   * [isAnimatingOut] it goes, then calls [onDismissed].
   */
  @Composable
  fun createWindow(index: Int, isTagged: Boolean, isAnimatingOut: Boolean, onDismissed: () -> Unit): ComposeOverlay
}

/** An overlay drawn as a sheet by [createSheet] in a Compose overlay host. */
interface ComposableSheetOverlay {
  /**
   * The sheet at [index]: [isTop] when it is the top one of the active host. It calls
   * [onAnimationEnd] when it starts to go by itself; while [isAnimatingOut] it goes, then calls
   * [onDismissed].
   */
  @Composable
  fun createSheet(
    index: Int,
    isTop: Boolean,
    isAnimatingOut: Boolean,
    onAnimationEnd: () -> Unit,
    onDismissed: () -> Unit,
  ): ComposeOverlay
}

/** Legacy (Marin) overlays, which the container may show in a Market overlay instead. */
interface MarinCard

interface MarinOuterCard

interface MarinSheet

/**
 * Draws an overlay's [content], tagged `top_most_overlay` when [isTagged]. Overlay hosts inside it
 * join the host layer tree only when [taggedOverlaysAllowed]; else they form a tree that never
 * leads, so none of their overlays is tagged.
 */
@Composable
fun TaggedOverlayContent(
  isTagged: Boolean,
  taggedOverlaysAllowed: Boolean = true,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  val layer = if (taggedOverlaysAllowed) {
    LocalOverlayHostLayer.current
  } else {
    remember { OverlayHostLayer().apply { canPromoteChildHost.value = false } }
  }
  Box(if (isTagged) modifier.testTag("top_most_overlay") else modifier, propagateMinConstraints = true) {
    CompositionLocalProvider(LocalOverlayHostLayer provides layer, content = content)
  }
}

/**
 * A Compose overlay host in the tree of nested hosts. The active host is the [topMost] one of the
 * [root]: a host leads to its [activeChild] while it [canPromoteChildHost] (shows no overlays).
 */
class OverlayHostLayer {
  val canPromoteChildHost: MutableState<Boolean> = mutableStateOf(true)
  val parent: MutableState<OverlayHostLayer?> = mutableStateOf(null)
  val activeChild: MutableState<OverlayHostLayer?> = mutableStateOf(null)

  fun disposeCanPromote() {
    canPromoteChildHost.value = false
  }

  fun disposeParent(parent: OverlayHostLayer?) {
    this.parent.value = null
    if (parent?.activeChild?.value == this) parent.activeChild.value = null
  }

  fun root(): OverlayHostLayer = parent.value?.root() ?: this

  fun topMost(): OverlayHostLayer = activeChild.value?.takeIf { canPromoteChildHost.value }?.topMost() ?: this
}

/** An overlay in a host: going while [isAnimatingOut]; a sheet asked for from Compose has [dynamicSheetInfo]. */
data class OverlayState(
  val overlay: MarketOverlay<*>,
  val isAnimatingOut: Boolean,
  val dynamicSheetInfo: DynamicSheetInfo? = null,
)

/** Where a sheet asked for from Compose sits among its host's overlays. */
data class DynamicSheetInfo(val zIndex: Int)

/** The screen of a sheet asked for from Compose: its [content], and the [handle] that closes it. */
class DynamicSheetScreen(val handle: DisposableHandle, val content: @Composable () -> Unit) : ComposeScreen {
  @Composable
  override fun Content() = content()
}

/**
 * A sheet over the body, rising from the bottom edge, that shows [screen]. With [scrimClickDismiss],
 * a tap on its scrim makes it go and calls [onClose].
 */
open class ComposeBasedSheetModal<S : Screen>(
  val scrimClickDismiss: Boolean,
  val screen: S,
  val id: String,
  val onClose: () -> Unit,
) : MarketOverlay<S>(screen), ComposableSheetOverlay {
  override val name: String get() = id

  override fun <U : Screen> map(transform: (S) -> U): MarketOverlay<U> =
    ComposeBasedSheetModal(scrimClickDismiss, transform(screen), id, onClose)

  @Composable
  override fun createSheet(
    index: Int,
    isTop: Boolean,
    isAnimatingOut: Boolean,
    onAnimationEnd: () -> Unit,
    onDismissed: () -> Unit,
  ): ComposeOverlay = AnimateOverlay(
    index,
    isAnimatingOut,
    composePartialModalOverlayStyle(MarketContext.marketStylesheet()),
    { progress, style ->
      ComposeOverlay.SheetOverlay(
        progress,
        softInputMode,
        { TaggedOverlayContent(isTop) { PosWorkflowRendering(content) } },
        "sheet $id",
        { style },
        onScrimClick = if (scrimClickDismiss) ({ onAnimationEnd(); onClose() }) else null,
      )
    },
    onDismissed,
  )
}

/** A sheet that shows [sheet]; a tap on its scrim calls [onDismissRequest]. */
class SheetModal<S : Screen>(val sheet: S, val onDismissRequest: () -> Unit) :
  ComposeBasedSheetModal<S>(scrimClickDismiss = true, screen = sheet, id = Compatible.keyFor(sheet), onClose = onDismissRequest) {
  override fun <U : Screen> map(transform: (S) -> U): MarketOverlay<U> = SheetModal(transform(sheet), onDismissRequest)
}

/**
 * Tells the environment's [DynamicInsetHandler] when the host starts showing overlays (with
 * [window]'s soft input mode) and stops; [overlayInsetChange] keeps whether its insets are applied.
 */
internal fun insetVisibilityCollector(
  window: Window?,
  overlayInsetChange: MutableState<Boolean?>,
  env: State<ViewEnvironment>,
): FlowCollector<Boolean> = FlowCollector { shown ->
  val handler = env.value[DynamicInsetHandler] ?: return@FlowCollector
  if (shown) handler.applyOverlayInsets(window.getCurrentSoftInputMode()) else handler.removeOverlayInsets()
  overlayInsetChange.value = shown
}

/** Takes back the insets a leaving host applied for its overlays. */
internal fun ViewEnvironment.disposeInsetApplied(overlayInsetChange: MutableState<Boolean?>) {
  if (overlayInsetChange.value == true) this[DynamicInsetHandler]?.removeOverlayInsets()
  overlayInsetChange.value = null
}
