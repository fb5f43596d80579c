/*
 * Shows a workflow Screen as a modal window in the stylesheet's glass overlay style. Unlike
 * FullModal, it takes only content and name and fixes the soft input mode. createWindow feeds
 * AnimateOverlay's alpha and style into a FullModalOverlay whose body renders the content full
 * size inside TaggedOverlayContent.
 */
package com.squareup.container.marketoverlay

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.squareup.market.workflow.PosWorkflowRendering
import com.squareup.ui.market.compose.overlays.ComposeOverlay
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.overlays.MarketSoftInputMode
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.navigation.AndroidOverlay
import com.squareup.workflow1.ui.navigation.ModalOverlay
import com.squareup.workflow1.ui.navigation.OverlayDialogFactory

public class GlassOverlay<C : Screen>(
  override val content: C,
  override val name: String?
) : MarketOverlay<C>(content), AndroidOverlay<GlassOverlay<C>>, ModalOverlay, ComposableWindowOverlay {
  /**
   * This is not a constructor parameter, so every copy made by map gets ADJUST_RESIZE again, and
   * callers cannot change it.
   */
  override val softInputMode: MarketSoftInputMode = MarketSoftInputMode.ADJUST_RESIZE
  override val dialogFactory: OverlayDialogFactory<GlassOverlay<C>> = marketOverlayFactory<GlassOverlay<C>>()

  /**
   * Only name is carried over; the class sets everything else.
   */
  override fun <D : Screen> map(transform: (C) -> D) =
    GlassOverlay(transform(content), name)

  /**
   * With a null name and windowId 3, the window is named "glass overlay 3".
   */
  @Composable override fun createWindow(
    windowId: Int,
    tagged: Boolean,
    isAnimatingOut: Boolean,
    onDismissed: () -> Unit
  ): ComposeOverlay = AnimateOverlay(
    windowId,
    isAnimatingOut,
    MarketContext.marketStylesheet().glassComposeOverlayStyle(),
    { alpha, style ->
      ComposeOverlay.FullModalOverlay(
        alpha,
        softInputMode,
        {
          TaggedOverlayContent(
            tagged,
            tagged,
            Modifier.fillMaxSize()
          ) {
            PosWorkflowRendering(content, Modifier.fillMaxSize())
          }
        },
        name = "glass overlay ${name ?: windowId}"
      ) { style }
    },
    onDismissed
  )
}
