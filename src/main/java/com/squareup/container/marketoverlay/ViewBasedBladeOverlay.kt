package com.squareup.container.marketoverlay

import androidx.compose.runtime.Composable
import com.squareup.market.workflow.PosWorkflowRendering
import com.squareup.ui.market.compose.overlays.ComposeOverlay
import com.squareup.ui.market.compose.overlays.composeBladeOverlayStyle
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.overlays.MarketSoftInputMode
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.navigation.AndroidOverlay

/**
 * Renders [content] and its children into a blade style overlay.
 *
 * @param onCancel a callback to trigger when the user attempts to cancel the blade.
 */
class ViewBasedBladeOverlay<C : Screen>(
  content: C,
  override val name: String? = null,
  override val softInputMode: MarketSoftInputMode = MarketSoftInputMode.ADJUST_PAN,
  onCancel: () -> Unit,
) : CancellableOverlay<C>(content, onCancel), AndroidOverlay<ViewBasedBladeOverlay<C>>, ComposableWindowOverlay {

  /**
   * The mapped blade keeps name, softInputMode and the same onCancel, so cancelling it still calls
   * the original callback.
   */
  override fun <U : Screen> map(transform: (C) -> U): ViewBasedBladeOverlay<U> = ViewBasedBladeOverlay(
      transform(content),
      name,
      softInputMode,
      onCancel
  )

  override val dialogFactory = marketOverlayFactory<ViewBasedBladeOverlay<C>>()

  /**
   * The window's scale comes from the animation, content is rendered without a modifier, and the label
   * falls back to the window id when name is null.
   */
  @Composable
  override fun createWindow(
    id: Int,
    isTagged: Boolean,
    isAnimatingOut: Boolean,
    onDismissed: () -> Unit
  ): ComposeOverlay = AnimateOverlay(
      key = id,
      dismissed = isAnimatingOut,
      style = composeBladeOverlayStyle(MarketContext.marketStylesheet()),
      { progress, style ->
        ComposeOverlay.BladeOverlay(
            progress,
            softInputMode,
            { TaggedOverlayContent(isTagged, false) { content.PosWorkflowRendering() } },
            "view based blade overlay ${name ?: id}",
            style = { style },
        )
      },
      onDismissed = onDismissed
  )
}
