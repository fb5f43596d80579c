/*
 * Shows a workflow Screen as a modal Market dialog that resizes for the soft keyboard by default.
 * It has two display paths: dialogFactory for the workflow AndroidOverlay route, and createWindow
 * for ComposableWindowOverlay hosts. Both are styled by dialogModalComposeOverlayStyle and
 * rendered through PosWorkflowRendering. Unlike a cancellable overlay, it takes no cancel
 * callback.
 */
package com.squareup.container.marketoverlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import com.squareup.market.workflow.PosWorkflowRendering
import com.squareup.ui.market.compose.overlays.ComposeOverlay
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.overlays.MarketSoftInputMode
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.navigation.AndroidOverlay
import com.squareup.workflow1.ui.navigation.ModalOverlay
import com.squareup.workflow1.ui.navigation.OverlayDialogFactory

/**
 * A modal [MarketOverlay] whose content is rendered in a compose dialog overlay.
 */
class DialogModal<C : Screen>(
  content: C,
  override val name: String? = null,
  override val softInputMode: MarketSoftInputMode = MarketSoftInputMode.ADJUST_RESIZE,
) : MarketOverlay<C>(content),
  ModalOverlay,
  AndroidOverlay<DialogModal<C>>,
  ComposableWindowOverlay {

  /**
   * Carries name and softInputMode over to the new instance. There is no cancel callback to keep.
   */
  override fun <C2 : Screen> map(transform: (C) -> C2): DialogModal<C2> =
    DialogModal(transform(content), name, softInputMode)

  /**
   * On this path tagged overlays are always allowed, and tagging follows isExternal.
   */
  override val dialogFactory: OverlayDialogFactory<DialogModal<C>> =
    OverlayDialogFactory<DialogModal<C>>(
      style = { marketContext ->
        marketContext.theme.marketStylesheet.dialogModalComposeOverlayStyle
      },
      content = { overlay, isExternal ->
        TaggedOverlayContent(isExternal, taggedOverlaysAllowed = true) {
          // Reads the content of the overlay passed in rather than this instance's content, so the
          // factory renders whichever DialogModal it is asked to show.
          PosWorkflowRendering(overlay.content)
        }
      }
    )

  /**
   * An unnamed dialog at index 0 is labelled "dialog overlay 0". isAnimatingOut and onDismissed go
   * straight to AnimateOverlay, which is keyed by index.
   */
  @NonRestartableComposable
  @Composable
  override fun createWindow(
    index: Int,
    isTagged: Boolean,
    isAnimatingOut: Boolean,
    onDismissed: () -> Unit
  ): ComposeOverlay = AnimateOverlay(
    key = index,
    dismissed = isAnimatingOut,
    style = MarketContext
      .marketStylesheet
      .dialogModalComposeOverlayStyle,
    showOverlay = { progress, style ->
      ComposeOverlay.DialogOverlay(
        progress,
        name = "dialog overlay ${name ?: index}",
        softInputMode = softInputMode,
        style = { style },
        content = {
          TaggedOverlayContent(isTagged, taggedOverlaysAllowed = isTagged) {
            // Tagged overlays are allowed here only when this window is itself tagged.
            PosWorkflowRendering(content)
          }
        }
      )
    },
    onDismissed = onDismissed,
  )
}
