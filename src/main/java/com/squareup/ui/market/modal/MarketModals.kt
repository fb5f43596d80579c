package com.squareup.ui.market.modal

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import com.squareup.container.marketoverlay.CancellableOverlay
import com.squareup.container.marketoverlay.MarketOverlay
import com.squareup.market.workflow.ForceLegacyViewFactories
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.ui.market.compose.overlays.ComposeOverlay
import com.squareup.ui.market.compose.overlays.MarketComposeOverlayManager
import com.squareup.ui.market.core.theme.MarketTheme
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayStyle
import com.squareup.ui.model.resources.FixedDimen
import com.squareup.ui.model.resources.FourDimenModel
import com.squareup.util.Views
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.compose.LocalWorkflowEnvironment
import com.squareup.workflow1.ui.navigation.OverlayDialogHolder
import kotlinx.collections.immutable.persistentListOf

/**
 * What a Market dialog is built from: the Android [context] it shows in, the Market [theme] it
 * draws in, and whether its screens are drawn by their legacy view factories.
 */
class MarketDialogContext(val context: Context, val theme: MarketTheme, val forceLegacyViewFactories: Boolean)

/** What a Market modal dialog draws: the [style] of its window, and the [Content] of each modal. */
interface MarketModalCallbacks<in O : MarketOverlay<*>> {
  val style: MarketModalOverlayStyle

  @Composable
  fun Content(modal: O)
}

/** Builds the dialogs of partial modals: windows that rise from the bottom edge, the whole height when [fullHeight]. */
class PartialModalRunner<in O : MarketOverlay<*>> internal constructor(
  private val dialogContext: MarketDialogContext,
  private val fullHeight: Boolean,
  private val callbacks: MarketModalCallbacks<O>,
) {
  fun <R : O> createDialogInHolder(rendering: R, environment: ViewEnvironment): OverlayDialogHolder<R> =
    marketDialogHolder(dialogContext, rendering, environment) { modal ->
      ComposeOverlay.PartialModalOverlay(
        1f, fullHeight, false, modal.softInputMode, { callbacks.Content(modal) }, "partial modal ${modal.name ?: ""}", { callbacks.style },
      )
    }
}

fun <O : MarketOverlay<*>> MarketDialogContext.runnerForPartialModal(
  fullHeightModal: Boolean,
  callbacks: MarketModalCallbacks<O>,
): PartialModalRunner<O> = PartialModalRunner(this, fullHeightModal, callbacks)

/**
 * Shows [initialRendering] in a dialog that covers the screen: the window [window] makes of it,
 * drawn as in a Compose overlay host, for each overlay the holder is shown. Only a
 * [CancellableOverlay]'s dialog can be cancelled (with back, or a tap outside), which calls its onCancel.
 */
fun <O : MarketOverlay<*>> marketDialogHolder(
  dialogContext: MarketDialogContext,
  initialRendering: O,
  initialEnvironment: ViewEnvironment,
  window: @Composable (O) -> ComposeOverlay,
): OverlayDialogHolder<O> {
  var showing by mutableStateOf(initialRendering to initialEnvironment)
  val dialog = ComponentDialog(dialogContext.context)
  val content = ComposeView(dialogContext.context).apply {
    id = initialRendering.decorViewId
    setContent {
      val (overlay, environment) = showing
      CompositionLocalProvider(
        LocalWorkflowEnvironment provides environment + (ForceLegacyViewFactories to dialogContext.forceLegacyViewFactories),
      ) {
        MarketComposeOverlayManager(persistentListOf(window(overlay))) {}
      }
    }
  }
  dialog.setContentView(content)
  dialog.window?.run {
    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    setLayout(MATCH_PARENT, MATCH_PARENT)
    clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    setSoftInputMode(initialRendering.softInputMode.flag)
  }
  dialog.setCancelable(initialRendering is CancellableOverlay<*>)
  dialog.setOnCancelListener { (showing.first as? CancellableOverlay<*>)?.onCancel?.invoke() }
  return OverlayDialogHolder(dialog) { overlay, environment -> showing = overlay to environment }
}

/** The paddings of the Market modal container this view is in, or null outside one. */
fun View.findModalPaddingsOrNull(): FourDimenModel? {
  val modal = (sequenceOf(this) + Views.getParents(this).filterIsInstance<View>())
    .firstOrNull { it.id == R.id.root_market_modal_container } ?: return null
  val density = resources.displayMetrics.density
  fun dp(pixels: Int) = FixedDimen(pixels / density)
  return FourDimenModel.absolute(dp(modal.paddingLeft), dp(modal.paddingTop), dp(modal.paddingRight), dp(modal.paddingBottom))
}
