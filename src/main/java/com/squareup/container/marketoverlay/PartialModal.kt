package com.squareup.container.marketoverlay

import android.content.Context
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.squareup.market.workflow.PosWorkflowRendering
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.ui.market.compose.overlays.ComposeOverlay
import com.squareup.ui.market.compose.overlays.composePartialModalOverlayStyle
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.overlays.MarketSoftInputMode
import com.squareup.ui.market.modal.runnerForPartialModal
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.navigation.AndroidOverlay
import com.squareup.workflow1.ui.navigation.ModalOverlay
import com.squareup.workflow1.ui.navigation.OverlayDialogFactory
import com.squareup.workflow1.ui.navigation.OverlayDialogHolder
import kotlin.reflect.KClass

/**
 * Renders [content] as a partial-height market modal.
 * @param marinSupport passed on to the market context used to build the dialog.
 * @param fullHeight setting this to true makes the modal fill the available height.
 * @param sizeWidthToContent setting this to true sizes the modal width to its content.
 */
class PartialModal<C : Screen>(
  content: C,
  val fullHeight: Boolean = false,
  val marinSupport: Boolean = false,
  internal val sizeWidthToContent: Boolean = false,
  override val name: String? = null,
  override val decorViewId: Int = R.id.root_market_modal_container,
  override val expectsLegacyBackButtonHandling: Boolean = false,
  override val softInputMode: MarketSoftInputMode = MarketSoftInputMode.ADJUST_PAN
) : MarketOverlay<C>(content), AndroidOverlay<PartialModal<C>>, ModalOverlay, ComposableWindowOverlay {

  /**
   * Appending fullHeight gives a full-height and a partial-height modal over the same content
   * different keys whenever the base key matches.
   */
  override val modalKey: String
    get() = "${super.modalKey}(FullHeight=$fullHeight)"

  // decorViewId, expectsLegacyBackButtonHandling and softInputMode fall back to their defaults.
  override fun <U : Screen> map(transform: (C) -> U): PartialModal<U> = PartialModal(
      transform(content),
      fullHeight,
      marinSupport,
      sizeWidthToContent,
      name
  )

  override val dialogFactory = object : OverlayDialogFactory<PartialModal<C>> {
    // The class literal of a generic class has no type argument, so it is cast to the factory's
    // own type; erasure makes this hold for any C.
    @Suppress("UNCHECKED_CAST")
    override val type = PartialModal::class as KClass<PartialModal<C>>

    override fun buildDialog(
      initialRendering: PartialModal<C>,
      initialEnvironment: ViewEnvironment,
      context: Context
    ): OverlayDialogHolder<PartialModal<C>> {
      val modal = initialRendering
      // With marinSupport set, the context forces legacy view factories for everything built
      // inside the dialog.
      val marketContext = initialEnvironment.marketContext(
          context = context,
          forceLegacyViewFactories = modal.marinSupport
      )
      // fullHeight picks the runner's height mode once, at build time; the dialog starts from
      // initialRendering and initialEnvironment.
      return marketContext.runnerForPartialModal(
          fullHeightModal = modal.fullHeight,
          callbacks = PartialModalCallbacks(marketContext, this@PartialModal),
      )
          .createDialogInHolder(modal, initialEnvironment)
    }
  }

  @Composable override fun createWindow(
    id: Int,
    isTagged: Boolean,
    isAnimatingOut: Boolean,
    onDismissed: () -> Unit
  ): ComposeOverlay {
    // The animation hands back the window's scale as progress. Content gets fillMaxHeight
    // only for fullHeight modals, and the label falls back to id when name is null.
    return AnimateOverlay(
        key = id,
        dismissed = isAnimatingOut,
        style = composePartialModalOverlayStyle(MarketContext.marketStylesheet()),
        { progress, style ->
          ComposeOverlay.PartialModalOverlay(
              progress,
              fullHeight,
              sizeWidthToContent,
              softInputMode,
              { TaggedOverlayContent(isTagged, isTagged) { content.PosWorkflowRendering(if (fullHeight) Modifier.fillMaxHeight() else Modifier) } },
              "partial modal ${name ?: id}",
              { style },
          )
        },
        onDismissed = onDismissed,
    )
  }
}
