/*
 * Stacks overlay windows over a body inside one full-size Box: the body first, then a scrim and a
 * surface for each overlay, so later overlays draw over earlier ones. Each overlay's style picks a
 * compact or regular layout by screen width. placement then turns the overlay's kind and progress
 * into alignment, size and a slide or fade. A disposable effect gives the last overlay's keyboard
 * adjust mode to the activity window and puts the earlier mode back when it goes.
 */
package com.squareup.ui.market.compose.overlays

import android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import com.squareup.container.marketoverlay.getCurrentSoftInputMode
import com.squareup.ui.market.compose.overlays.ComposeOverlay.BladeOverlay
import com.squareup.ui.market.compose.overlays.ComposeOverlay.DialogOverlay
import com.squareup.ui.market.compose.overlays.ComposeOverlay.FullModalOverlay
import com.squareup.ui.market.compose.overlays.ComposeOverlay.PartialModalOverlay
import com.squareup.ui.market.compose.overlays.ComposeOverlay.SheetOverlay
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayLayoutStyle
import com.squareup.ui.market.core.theme.styles.overlays.MarketSoftInputMode
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.util.getActivityOrNull
import kotlinx.collections.immutable.ImmutableList

/**
 * Draws [content] (the body) and over it each of [sheets] in order, each window over a scrim that
 * keeps taps from what lies under it. The window takes the keyboard mode of the top one.
 */
@Composable
fun MarketComposeOverlayManager(
  sheets: ImmutableList<ComposeOverlay>,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  val context = LocalContext.current
  // Only the top overlay counts; with no overlays the mode is null and the window's mode is left
  // alone.
  SoftInputModeEffect(sheets.lastOrNull()?.softInputMode)
  Box(modifier.fillMaxSize()) {
    content()
    // List order is drawing order: the last overlay lies on top and is hit first by taps.
    sheets.forEach { overlay ->
      val layout = overlay.style().chooseModalLayout(context)
      val onScrimClick = (overlay as? SheetOverlay)?.onScrimClick
      // Scrim alpha is clamped to 0..1. At 0 the scrim is invisible but still takes taps. The
      // pointer input restarts whenever the click lambda changes.
      Box(
        Modifier
          .matchParentSize()
          .graphicsLayer { alpha = overlay.progress.coerceIn(0f, 1f) }
          .background(layout.scrimColor.toComposeColor())
          .pointerInput(onScrimClick) { detectTapGestures { onScrimClick?.invoke() } }
      )
      ModalSurface(layout, placement(overlay, layout)) { overlay.content() }
    }
  }
}

/**
 * An overlay window: [content] inside the [layout]'s margin, on its background, with its corners.
 * Taps on it do not reach what lies under it.
 */
@Composable
fun ModalSurface(layout: MarketModalOverlayLayoutStyle, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // Padding comes before clip and background, so the margin stays outside the rounded, filled
  // area. propagateMinConstraints passes the surface's minimum size on to its content, so a window
  // made to fill is filled by its content.
  Box(
    modifier
      .padding(layout.margin.toComposeDp())
      .clip(RoundedCornerShape(layout.cornerRadius.toComposeDp()))
      .background(layout.backgroundColor.toComposeColor())
      .pointerInput(Unit) {},
    propagateMinConstraints = true,
  ) { content() }
}

/** Where each kind of window sits, and how it comes in as its progress goes from 0 to 1. */
@Composable
private fun BoxScope.placement(overlay: ComposeOverlay, layout: MarketModalOverlayLayoutStyle): Modifier {
  val progress = overlay.progress
  val maxWidth = layout.width?.toComposeDp()
  // widthIn before fillMaxWidth caps the fill: with a 480-dp cap on an 800-dp screen the window is
  // 480 dp wide; with no cap it takes the full width.
  fun Modifier.filled() = if (maxWidth == null) fillMaxWidth() else widthIn(max = maxWidth).fillMaxWidth()
  // Offsets the window by the share of its own height not yet shown: at progress 0.25 a 400-px
  // window sits 300 px below its place, and at 1 it sits exactly in place.
  fun Modifier.rising() = graphicsLayer { translationY = (1 - progress) * size.height }
  // The when covers every subclass of the sealed class, so a new overlay kind won't compile until
  // it gets a placement here. Dialogs and full modals fade, blades slide along x by the share of
  // their width not yet shown, and the rest rise.
  return when (overlay) {
    is FullModalOverlay -> Modifier.fillMaxSize().graphicsLayer { alpha = progress }
    is DialogOverlay -> Modifier.align(Alignment.Center).filled().graphicsLayer { alpha = progress }
    is BladeOverlay -> Modifier.align(Alignment.CenterEnd).fillMaxHeight().filled()
      .graphicsLayer { translationX = (1 - progress) * size.width }
    is PartialModalOverlay -> Modifier.align(Alignment.BottomCenter)
      .then(if (overlay.fullHeight) Modifier.fillMaxHeight() else Modifier)
      .then(if (overlay.sizeWidthToContent) Modifier.widthIn(max = maxWidth ?: Dp.Infinity) else Modifier.filled())
      .rising()
    is SheetOverlay -> Modifier.align(Alignment.BottomCenter).filled().rising()
  }
}

/** Gives the activity's window the adjust [mode] while it is set, and its own back after. */
@Composable
private fun SoftInputModeEffect(mode: MarketSoftInputMode?) {
  val window = LocalView.current.context.getActivityOrNull()?.window
  // Keyed on window and mode: when either changes, the old effect restores its saved mode first,
  // so the new effect saves the restored value.
  DisposableEffect(window, mode) {
    val before = window.getCurrentSoftInputMode()
    // Clears only the adjust bits and ORs in the mode's flag, keeping the state bits: from 0x22
    // (pan, hidden) with a flag of 0x10 it sets 0x12.
    if (mode != null) window?.setSoftInputMode(before and SOFT_INPUT_MASK_ADJUST.inv() or mode.flag)
    onDispose { window?.setSoftInputMode(before) }
  }
}
