/*
 * Shows a workflow Screen as a full-screen modal window drawn with Compose. The overlay holds its
 * content and window settings, and map rebuilds it around transformed content. createWindow passes
 * the stylesheet's full modal style to AnimateOverlay, whose callback builds a FullModalOverlay
 * from the animated alpha and the soft input mode, then renders the content full size inside
 * TaggedOverlayContent.
 */
package com.squareup.container.marketoverlay

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.squareup.market.workflow.PosWorkflowRendering
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.ui.market.compose.overlays.ComposeOverlay
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.overlays.MarketSoftInputMode
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.navigation.AndroidOverlay
import com.squareup.workflow1.ui.navigation.ModalOverlay
import com.squareup.workflow1.ui.navigation.OverlayDialogFactory

/**
 * softInputMode defaults to ADJUST_PAN, whereas GlassOverlay always uses ADJUST_RESIZE;
 * decorViewId defaults to the market modal container id.
 */
public class FullModal<C : Screen>(
  content: C,
  public val marinSupport: Boolean = false,
  override val name: String? = null,
  override val decorViewId: Int = R.id.root_market_modal_container,
  override val expectsLegacyBackButtonHandling: Boolean = false,
  override val softInputMode: MarketSoftInputMode = MarketSoftInputMode.ADJUST_PAN
) : MarketOverlay<C>(content), AndroidOverlay<FullModal<C>>, ModalOverlay, ComposableWindowOverlay {
  /**
   * Each instance builds its own factory, typed to FullModal.
   */
  override val dialogFactory: OverlayDialogFactory<FullModal<C>> = marketOverlayFactory<FullModal<C>>()

  /**
   * The mapped copy keeps every other property: marinSupport, name, decorViewId, legacy back
   * handling and softInputMode.
   */
  override fun <U : Screen> map(transform: (C) -> U) =
    FullModal(transform(content), marinSupport, name, decorViewId, expectsLegacyBackButtonHandling, softInputMode)

  /**
   * The window label uses name when set, else the window id: a null name with windowId 7 gives
   * "full modal 7". The trailing style lambda hands back the style that AnimateOverlay supplied.
   */
  @Composable override fun createWindow(
    windowId: Int,
    tagged: Boolean,
    isAnimatingOut: Boolean,
    onDismissed: () -> Unit
  ): ComposeOverlay = AnimateOverlay(
    windowId,
    isAnimatingOut,
    MarketContext.marketStylesheet().fullModalComposeOverlayStyle,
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
        name = "full modal ${name ?: windowId}"
      ) { style }
    },
    onDismissed
  )
}
