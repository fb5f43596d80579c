package com.squareup.container.marketoverlay

import android.content.Context
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.squareup.market.workflow.PosWorkflowRendering
import com.squareup.ui.market.compose.overlays.ComposeOverlay
import com.squareup.ui.market.compose.overlays.composePartialModalOverlayStyle
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.defaultTheme
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayStyle
import com.squareup.ui.market.modal.MarketDialogContext
import com.squareup.ui.market.modal.MarketModalCallbacks
import com.squareup.ui.market.modal.marketDialogHolder
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.navigation.OverlayDialogFactory
import com.squareup.workflow1.ui.navigation.OverlayDialogHolder
import kotlin.reflect.KClass

// The dialog factories of Market overlays: each shows its overlay in a dialog that covers the
// screen, in a window drawn as a Compose overlay host draws it.

/** The Market context of a dialog built in [context]: the default theme, and whether its screens are drawn by their legacy view factories. */
internal fun ViewEnvironment.marketContext(context: Context, forceLegacyViewFactories: Boolean): MarketDialogContext =
  MarketDialogContext(context, defaultTheme(), forceLegacyViewFactories)

/** Draws a partial modal's content in its dialog, in the partial modal style, filling the height if [partialModal] does. */
internal class PartialModalCallbacks(
  private val marketContext: MarketDialogContext,
  private val partialModal: PartialModal<*>,
) : MarketModalCallbacks<PartialModal<*>> {
  override val style: MarketModalOverlayStyle get() = composePartialModalOverlayStyle(marketContext.theme.marketStylesheet)

  @Composable
  override fun Content(modal: PartialModal<*>) = TaggedOverlayContent(isTagged = true) {
    modal.content.PosWorkflowRendering(if (partialModal.fullHeight) Modifier.fillMaxHeight() else Modifier)
  }
}

/** A factory that shows an overlay of [type] as a dialog window of [style] drawing [content] (told it is external). */
@PublishedApi
internal class MarketOverlayDialogFactory<O : MarketOverlay<*>>(
  override val type: KClass<in O>,
  private val style: (MarketContext) -> MarketModalOverlayStyle,
  private val content: @Composable (O, Boolean) -> Unit,
) : OverlayDialogFactory<O> {
  override fun buildDialog(initialRendering: O, initialEnvironment: ViewEnvironment, context: Context): OverlayDialogHolder<O> {
    val dialogContext = initialEnvironment.marketContext(context, forceLegacyViewFactories = false)
    val windowStyle = style(MarketContext(dialogContext.theme))
    return marketDialogHolder(dialogContext, initialRendering, initialEnvironment) { overlay ->
      ComposeOverlay.DialogOverlay(1f, "dialog ${overlay.name ?: ""}", overlay.softInputMode, { windowStyle }) { content(overlay, true) }
    }
  }
}

/** A factory that shows an overlay as a dialog window of [style] drawing [content]. */
inline fun <reified O : MarketOverlay<*>> OverlayDialogFactory(
  noinline style: (MarketContext) -> MarketModalOverlayStyle,
  noinline content: @Composable (O, Boolean) -> Unit,
): OverlayDialogFactory<O> = MarketOverlayDialogFactory(O::class, style, content)

inline fun <reified O : MarketOverlay<*>> OverlayDialogFactory.Companion.composeBasedDialogFactory(
  noinline style: (MarketContext) -> MarketModalOverlayStyle,
  noinline content: @Composable (O, Boolean) -> Unit,
): OverlayDialogFactory<O> = OverlayDialogFactory(style, content)

/** A factory that shows an overlay in a dialog as the window its [ComposableWindowOverlay.createWindow] makes. */
inline fun <reified O> marketOverlayFactory(): OverlayDialogFactory<O> where O : MarketOverlay<*>, O : ComposableWindowOverlay =
  WindowDialogFactory(O::class)

@PublishedApi
internal class WindowDialogFactory<O>(override val type: KClass<in O>) : OverlayDialogFactory<O>
  where O : MarketOverlay<*>, O : ComposableWindowOverlay {
  override fun buildDialog(initialRendering: O, initialEnvironment: ViewEnvironment, context: Context): OverlayDialogHolder<O> =
    marketDialogHolder(initialEnvironment.marketContext(context, forceLegacyViewFactories = false), initialRendering, initialEnvironment) {
      it.createWindow(0, isTagged = true, isAnimatingOut = false, onDismissed = {})
    }
}
