package com.squareup.ui.market.compose.overlays

import android.content.Context
import androidx.compose.runtime.Composable
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.mappings.overlays.PartialModalOverlayInput
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayLayoutStyle
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayStyle
import com.squareup.ui.market.core.theme.styles.overlays.MarketSoftInputMode
import com.squareup.ui.model.resources.toPx

/**
 * A window over a body, as [MarketComposeOverlayManager] draws it: its [content], [name] and [style],
 * the keyboard mode it asks for, and how far it has come in ([progress], 0 gone to 1 shown). Each
 * kind sits in its own place.
 */
sealed class ComposeOverlay(
  val progress: Float,
  val softInputMode: MarketSoftInputMode,
  val content: @Composable () -> Unit,
  val name: String,
  val style: () -> MarketModalOverlayStyle,
) {
  /** Fills the screen, less its margin. */
  class FullModalOverlay(
    progress: Float,
    softInputMode: MarketSoftInputMode,
    content: @Composable () -> Unit,
    name: String,
    style: () -> MarketModalOverlayStyle,
  ) : ComposeOverlay(progress, softInputMode, content, name, style)

  /** Rises from the bottom edge: as tall as the screen when [fullHeight], as wide as its content when [sizeWidthToContent]. */
  class PartialModalOverlay(
    progress: Float,
    val fullHeight: Boolean,
    val sizeWidthToContent: Boolean,
    softInputMode: MarketSoftInputMode,
    content: @Composable () -> Unit,
    name: String,
    style: () -> MarketModalOverlayStyle,
  ) : ComposeOverlay(progress, softInputMode, content, name, style)

  /** Sits at the centre. */
  class DialogOverlay(
    progress: Float,
    name: String,
    softInputMode: MarketSoftInputMode,
    style: () -> MarketModalOverlayStyle,
    content: @Composable () -> Unit,
  ) : ComposeOverlay(progress, softInputMode, content, name, style)

  /** Comes in from the end edge, as tall as the screen. */
  class BladeOverlay(
    progress: Float,
    softInputMode: MarketSoftInputMode,
    content: @Composable () -> Unit,
    name: String,
    style: () -> MarketModalOverlayStyle,
  ) : ComposeOverlay(progress, softInputMode, content, name, style)

  /** Rises from the bottom edge, as wide as its style allows; a tap on its scrim calls [onScrimClick], if any. */
  class SheetOverlay(
    progress: Float,
    softInputMode: MarketSoftInputMode,
    content: @Composable () -> Unit,
    name: String,
    style: () -> MarketModalOverlayStyle,
    val onScrimClick: (() -> Unit)?,
  ) : ComposeOverlay(progress, softInputMode, content, name, style)
}

/** The layout for the screen of [context]: the regular one from its regular minimum width on. */
fun MarketModalOverlayStyle.chooseModalLayout(context: Context): MarketModalOverlayLayoutStyle =
  if (context.resources.displayMetrics.widthPixels >= regularMinWidth.toPx(context)) regular else compact

val MarketStylesheet.composeBladeOverlayStyle: MarketModalOverlayStyle get() = bladeComposeOverlayStyle

fun composeBladeOverlayStyle(stylesheet: MarketStylesheet): MarketModalOverlayStyle = stylesheet.composeBladeOverlayStyle

fun composePartialModalOverlayStyle(stylesheet: MarketStylesheet): MarketModalOverlayStyle =
  stylesheet.partialModalComposeOverlayStyle[PartialModalOverlayInput]
