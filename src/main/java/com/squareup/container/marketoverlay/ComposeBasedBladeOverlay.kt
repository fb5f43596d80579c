/*
 * Shows a workflow Screen inside a cancellable Market blade overlay. It offers two display paths:
 * dialogFactory serves the workflow AndroidOverlay route, and createWindow builds an animated
 * ComposeOverlay for ComposableWindowOverlay hosts. Both paths take the blade style from the
 * Market stylesheet and draw the screen through PosWorkflowRendering.
 */
package com.squareup.container.marketoverlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import com.squareup.market.workflow.PosWorkflowRendering
import com.squareup.ui.market.compose.overlays.ComposeOverlay
import com.squareup.ui.market.compose.overlays.composeBladeOverlayStyle
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.overlays.MarketSoftInputMode
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.navigation.AndroidOverlay
import com.squareup.workflow1.ui.navigation.OverlayDialogFactory

/**
 * A [CancellableOverlay] whose content is rendered in a compose blade overlay.
 */
class ComposeBasedBladeOverlay<C : Screen>(
  content: C,
  override val name: String? = null,
  override val softInputMode: MarketSoftInputMode = MarketSoftInputMode.ADJUST_PAN,
  onCancel: () -> Unit,
) : CancellableOverlay<C>(content, onCancel),
  AndroidOverlay<ComposeBasedBladeOverlay<C>>,
  ComposableWindowOverlay {

  /**
   * Keeps name, softInputMode and the same onCancel callback, so mapping changes only the rendered
   * screen.
   */
  override fun <C2 : Screen> map(transform: (C) -> C2): ComposeBasedBladeOverlay<C2> =
    ComposeBasedBladeOverlay(transform(content), name, softInputMode, onCancel)

  /**
   * The style lambda resolves the blade style from whatever MarketContext the factory receives.
   * The content is tagged only when the overlay is shown externally.
   */
  override val dialogFactory: OverlayDialogFactory<ComposeBasedBladeOverlay<C>> =
    OverlayDialogFactory.composeBasedDialogFactory<ComposeBasedBladeOverlay<C>>(
      style = { marketContext ->
        marketContext.theme.marketStylesheet.composeBladeOverlayStyle
      },
      content = { overlay, isExternal ->
        TaggedOverlayContent(isTagged = isExternal) {
          PosWorkflowRendering(overlay.content)
        }
      }
    )

  /**
   * AnimateOverlay is keyed by index and feeds the current progress and style into showOverlay.
   * isAnimatingOut becomes its dismissed flag, and onDismissed is passed on unchanged. The window
   * name falls back to the index, so an unnamed overlay at index 2 is labelled "compose blade
   * overlay 2".
   */
  @NonRestartableComposable
  @Composable
  override fun createWindow(
    index: Int,
    isTagged: Boolean,
    isAnimatingOut: Boolean,
    onDismissed: () -> Unit,
  ): ComposeOverlay = AnimateOverlay(
    key = index,
    dismissed = isAnimatingOut,
    style = MarketContext
      .marketStylesheet
      .composeBladeOverlayStyle,
    showOverlay = { progress, style ->
      ComposeOverlay.BladeOverlay(
        progress,
        name = "compose blade overlay ${name ?: index}",
        softInputMode = softInputMode,
        style = { style },
        content = {
          TaggedOverlayContent(isTagged, taggedOverlaysAllowed = false) {
            // Tagged overlays are never allowed inside this blade, whatever isTagged is.
            PosWorkflowRendering(content)
          }
        }
      )
    },
    onDismissed = onDismissed
  )
}
