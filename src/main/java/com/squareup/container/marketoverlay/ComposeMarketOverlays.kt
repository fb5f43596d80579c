/*
 * Shows a stack screen's body under its overlays in Compose. It keeps a local list of overlay
 * states that follows the screen's overlay list, while removed overlays and dynamic sheets stay in
 * it until they finish animating out. Each host links an OverlayHostLayer to the parent layer read
 * from LocalOverlayHostLayer, and only the topmost layer marks its last overlay as the top one.
 * Dynamic sheets requested through the provided handler join the same list and keep their z-index
 * across stack changes. AnimateOverlay drives the 0-to-1 scale overlays appear with, and runs the
 * dismissal callback only once the scale is back at 0.
 */
package com.squareup.container.marketoverlay

import android.view.View
import android.view.Window
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import com.squareup.container.inversion.DynamicInsetHandler
import com.squareup.container.inversion.HideLegacyDialogsWhenGatekeeping
import com.squareup.container.inversion.IsGatekeeping
import com.squareup.container.inversion.MarketStackScreen
import com.squareup.container.inversion.replacePerLegacyScreenHint
import com.squareup.market.workflow.PosWorkflowRendering
import com.squareup.ui.market.animation.toSpringFloatSpec
import com.squareup.ui.market.components.overlays.ComposeOverlayDynamicSheetHandler
import com.squareup.ui.market.components.overlays.LocalComposeOverlayDynamicSheetHandler
import com.squareup.ui.market.compose.overlays.ComposeOverlay
import com.squareup.ui.market.compose.overlays.MarketComposeOverlayManager
import com.squareup.ui.market.compose.overlays.chooseModalLayout
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayLayoutStyle
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayStyle
import com.squareup.util.getActivityOrNull
import com.squareup.workflow1.ui.Compatible
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.compose.LocalWorkflowEnvironment
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * Defaults to null, so the outermost host finds no parent layer; each host provides its own layer
 * to the content nested inside it.
 */
val LocalOverlayHostLayer = staticCompositionLocalOf<OverlayHostLayer?> { null }

@Composable internal fun <ScreenT : MarketStackScreen<*, *>> ComposeOverlayContent(bodyAndOverlays: ScreenT) {
  val currentEnv: ViewEnvironment =
    LocalWorkflowEnvironment.current
  val view = LocalView.current
  // Looked up once and kept for the host's lifetime; null when the view's context leads to no
  // activity.
  val window = remember { view.getWindowOrNull() }
  val parentLayer = LocalOverlayHostLayer.current
  val overlayHostLayer = remember { OverlayHostLayer() }
  // Every entry starts with isAnimatingOut false; the list is then rebuilt by the effect keyed on
  // the incoming overlays and edited by the sheet and dismissal callbacks below.
  val overlays = remember { mutableStateOf(bodyAndOverlays.overlays.map { OverlayState(it, false) }) }
  // Stays null until the visibility collector stores a change; on disposal it is handed to
  // disposeInsetApplied.
  val overlayInsetChange = remember { mutableStateOf<Boolean?>(null) }

  val dynamicInsetHandler: DynamicInsetHandler? = currentEnv[DynamicInsetHandler]

  // Keyed on the handler, so disposeInsetApplied runs both when the host leaves composition and
  // when the environment supplies a different handler.
  DisposableEffect(dynamicInsetHandler) {
    onDispose { currentEnv.disposeInsetApplied(overlayInsetChange) }
  }

  // Hiding only filters what is rendered; the overlays state keeps its entries, so they show again
  // once either flag turns false.
  val shouldHideOverlays =
    currentEnv[IsGatekeeping] && currentEnv[HideLegacyDialogsWhenGatekeeping]
  val renderedOverlays = if (shouldHideOverlays) emptyList() else overlays.value

  // An empty rendered list means nothing covers this host's own content; the flag is reset through
  // disposeCanPromote before each new value is set and when the host leaves.
  val topOverlayIsThisHost = renderedOverlays.isEmpty()
  DisposableEffect(overlayHostLayer, topOverlayIsThisHost) {
    overlayHostLayer.canPromoteChildHost.value = topOverlayIsThisHost
    onDispose { overlayHostLayer.disposeCanPromote() }
  }
  // Set parentLayer (if it exists) as the parent of this host,
  // keeping track of the active child in the layer tree.
  DisposableEffect(parentLayer, overlayHostLayer) {
    // A later host under the same parent overwrites activeChild, so the parent tracks the most
    // recently attached child.
    overlayHostLayer.parent.value = parentLayer
    parentLayer?.activeChild?.value = overlayHostLayer
    onDispose { overlayHostLayer.disposeParent(parentLayer) }
  }

  // derivedStateOf makes readers recompose only when the comparison result flips, not on every
  // change in the layer tree.
  val thisHostIsActive = remember {
    derivedStateOf { overlayHostLayer.root().topMost() == overlayHostLayer }
  }

  // rememberUpdatedState lets the single long-lived effect below read current values without being
  // restarted.
  val showingOverlays = rememberUpdatedState(renderedOverlays.isNotEmpty())
  val env = rememberUpdatedState(currentEnv)

  // React to overlays being shown or hidden.
  LaunchedEffect(Unit) {
    // drop(1) skips the initial value.
    snapshotFlow { showingOverlays.value }
        .distinctUntilChanged()
        .drop(1)
        .collect(insetVisibilityCollector(window, overlayInsetChange, env))
  }

  // Runs for each new incoming list. For example, with state [A, B, sheet] and incoming [A], B is
  // the removed top static overlay only if it is last, which it is not here, so the result is [A,
  // sheet].
  LaunchedEffect(key1 = bodyAndOverlays.overlays) {
    // Only the removed overlay that was on top is kept so it can animate out; every other removed
    // overlay disappears at once.
    val topAnimating =
      overlays.value.findTopRemovedOverlay(
        bodyAndOverlays.overlays
      )

    val newList: MutableList<OverlayState> =
      bodyAndOverlays.overlays.map { OverlayState(it, false) }.toMutableList()

    // Preserve all dynamic sheets when we reset the state, re-inserting each one at its
    // z-index, lowest z-index first.
    overlays.value.filter { it.dynamicSheetInfo != null }
      .sortedBy { it.dynamicSheetInfo?.zIndex }
      .forEach {
        val dynamicSheetInfo = it.dynamicSheetInfo!!
        // Lowest z-index goes in first, so each later, higher one lands above those already placed.
        // With three static overlays, a sheet with z-index 2 goes to position 2; a z-index of 7
        // exceeds the size and is appended.
        if (dynamicSheetInfo.zIndex <= newList.size) {
          newList.add(dynamicSheetInfo.zIndex, it)
        } else {
          newList.add(it)
        }
      }
    // Appended after the dynamic sheets, so the exiting overlay stays drawn on top until its
    // animation ends.
    if (topAnimating != null) {
      newList.add(OverlayState(topAnimating, isAnimatingOut = true))
    }

    overlays.value = newList
  }

  // The z-index is the list size at request time, so with two entries showing the sheet gets
  // z-index 2 and sits above them.
  val onDynamicSheetRequest: (ComposeBasedSheetModal<*>) -> Unit = {
    overlays.value = overlays.value + OverlayState(it, false, DynamicSheetInfo(overlays.value.size))
  }
  // Only flags the sheet; it leaves the list through a dismissal handler once its exit animation
  // finishes.
  val onSheetDismissRequest: (ComposeBasedSheetModal<*>) -> Unit = { sheet ->
    overlays.value = overlays.value.map { overlayState ->
      if (sheet == overlayState.overlay) overlayState.copy(isAnimatingOut = true) else overlayState
    }
  }

  val dynamicSheetHandler = rememberDynamicSheetHandler(onDynamicSheetRequest, onSheetDismissRequest)

  // Nested hosts read this layer as their parent, and content below can request dynamic sheets
  // from this host.
  CompositionLocalProvider(LocalOverlayHostLayer provides overlayHostLayer) {
    CompositionLocalProvider(LocalComposeOverlayDynamicSheetHandler provides dynamicSheetHandler) {
      val testTagModifier =
        if (thisHostIsActive.value && renderedOverlays.isEmpty()) {
          // Only the topmost overlay host without any overlays showing gets the tag.
          Modifier.testTag("top_most_overlay")
        } else {
          Modifier
        }
      MarketComposeOverlayManager(
        sheets =
          renderedOverlays
            .map { it.replaceLegacyScreenHint(currentEnv) }
            .mapIndexed { index, overlayState ->
              val isTopOverlay = thisHostIsActive.value && index == renderedOverlays.size - 1

              when (val overlay = overlayState.overlay) {
                is ComposableWindowOverlay -> {
                  // Removes every entry that is animating out, not just this overlay.
                  val onDismissedHandler = remember {
                    {
                      overlays.value = overlays.value.filter { !it.isAnimatingOut }
                    }
                  }

                  overlay.createWindow(
                    index,
                    isTopOverlay,
                    overlayState.isAnimatingOut,
                    onDismissedHandler
                  )
                }
                is ComposableSheetOverlay -> {
                  // Given to createSheet as its animation-end callback.
                  val onAnimationEnd = {
                    overlays.value =
                      overlays.value.map {
                        // Marks this sheet as animating out; every other entry keeps its flag.
                        if (overlay == it.overlay) it.copy(isAnimatingOut = true) else it
                      }
                  }

                  // Drops this sheet and, with it, every other entry already flagged as animating
                  // out.
                  val onDismissedHandler = {
                    overlays.value =
                      overlays.value.filter { !it.isAnimatingOut && overlay != it.overlay }
                  }

                  overlay.createSheet(
                    index,
                    isTopOverlay,
                    overlayState.isAnimatingOut,
                    onAnimationEnd,
                    onDismissedHandler
                  )
                }

                else -> throw UnsupportedOperationException("Unsupported overlay type: $overlay")
              }
            }
            .toPersistentList(),
        modifier = testTagModifier,
        content = {
          PosWorkflowRendering(bodyAndOverlays.body, Modifier.fillMaxSize())
        }
      )
    }
  }
}

/**
 * The handler object is remembered once, while rememberUpdatedState lets it always call the latest
 * callbacks, which read the current overlays state.
 */
@Composable
private fun rememberDynamicSheetHandler(onShow: (ComposeBasedSheetModal<*>) -> Unit, onDismiss: (ComposeBasedSheetModal<*>) -> Unit): ComposeOverlayDynamicSheetHandler {
  val onShowState = rememberUpdatedState(onShow)
  val onDismissState = rememberUpdatedState(onDismiss)

  return remember {
    // Kept inside remember, so ids stay distinct within this host across recompositions; the first
    // sheet is "dynamic sheet 0".
    var sheetIdCounter = 0

    object : ComposeOverlayDynamicSheetHandler {
      override fun showSheet(
        content: @Composable () -> Unit,
        dismissHandler: () -> Unit,
      ): DisposableHandle {
        // The handle has to exist before the modal, because the screen and onClose capture it, yet
        // the handle refers back to the modal; it is assigned before the handle is shown or
        // returned.
        lateinit var sheetModal: ComposeBasedSheetModal<*>
        var disposed = false
        // The sheet's onClose and the caller can both dispose; only the first call marks the sheet
        // as animating out and runs the caller's dismissHandler.
        val handle = DisposableHandle {
          // Only trigger the callbacks once.
          if (!disposed) {
            disposed = true
            onDismissState.value(sheetModal)
            dismissHandler()
          }
        }

        sheetModal = ComposeBasedSheetModal(
          scrimClickDismiss = false,
          screen = DynamicSheetScreen(handle, content),
          id = "dynamic sheet ${sheetIdCounter++}",
          onClose = { handle.dispose() }
        )
        // Appends the sheet above the host's current entries.
        onShowState.value(sheetModal)
        return handle
      }
    }
  }
}

/**
 * A change of key restarts the overlay from scale 0 and runs the enter animation again.
 */
@Composable
fun AnimateOverlay(
  key: Int,
  dismissed: Boolean,
  style: MarketModalOverlayStyle,
  showOverlay: @Composable (Float, MarketModalOverlayStyle) -> ComposeOverlay,
  onDismissed: () -> Unit
): ComposeOverlay {
  // A new key creates a fresh Animatable at 0, so the overlay grows in again instead of keeping
  // its old scale.
  val animatedScale =
    remember(key) {
      Animatable(0f)
    }

  val context = LocalContext.current
  val overlayStyle: MarketModalOverlayLayoutStyle = style.chooseModalLayout(context)

  // Runs when this enters composition and again for each new key, scaling the overlay in to 1.
  LaunchedEffect(key1 = key) {
    animatedScale.animateTo(
      targetValue = 1f,
      animationSpec = overlayStyle.animation.enterAnimation.toSpringFloatSpec()
    )
  }

  // The exit effect is a separate call site from the enter effect; once it starts animating the
  // same Animatable, it interrupts any enter animation still running.
  if (dismissed) {
    val onDismissedUpdated = rememberUpdatedState(onDismissed)
    // Launched when dismissed becomes true (and again for each new key) and cancelled if it turns
    // false again. onDismissed runs only after the scale reaches 0.
    LaunchedEffect(key1 = key) {
      animatedScale.animateTo(
        0f,
        animationSpec = overlayStyle.animation.exitAnimation.toSpringFloatSpec(),
      )
      onDismissedUpdated.value()
    }
  }

  // Reading animatedScale.value here recomposes the caller on each animation frame with the
  // current scale.
  return showOverlay(animatedScale.value, style)
}

/**
 * Returns a static overlay missing from the new list only when it is the current last entry. With
 * [A, B, C] and incoming [A], B and C are removed and C is returned because it is last.
 */
fun List<OverlayState>.findTopRemovedOverlay(
  newIncomingOverlays: List<MarketOverlay<*>>
): MarketOverlay<Screen>? {
  // Only consider static overlays to be dismissed.
  val stackOverlays = filter { it.dynamicSheetInfo == null }
  val removedOverlays =
    stackOverlays.filter { overlay ->
      newIncomingOverlays.none { Compatible.keyFor(it) == Compatible.keyFor(overlay.overlay) }
    }
  removedOverlays.forEach { overlay ->
    val top = last().overlay
    if (Compatible.keyFor(top) == Compatible.keyFor(overlay.overlay)) {
      return overlay.overlay
    }
  }
  return null
}

/**
 * Only Marin card, outer card and sheet overlays get their hint replaced; a null replacement keeps
 * the entry unchanged.
 */
private fun OverlayState.replaceLegacyScreenHint(
  env: ViewEnvironment
): OverlayState {
  val overlay = overlay
  return when (overlay) {
    is MarinCard, is MarinOuterCard, is MarinSheet ->
      overlay.replacePerLegacyScreenHint(env, true)?.let { copy(overlay = it) } ?: this
    else -> this
  }
}

/** Returns the current soft input mode of this window, or 0 if it is unavailable. */
@Suppress("DEPRECATION")
internal fun Window?.getCurrentSoftInputMode(): Int = this?.attributes?.softInputMode ?: 0

/**
 * Finds the window through the activity reachable from this view's context, or returns null when
 * there is none.
 */
private fun View.getWindowOrNull(): Window? {
  return context.getActivityOrNull()?.window
}
