package com.squareup.ui.market.components.overlays

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.DisposableHandle

/** Shows sheets that composables ask for, over the overlays of the host they are drawn in. */
interface ComposeOverlayDynamicSheetHandler {
  /** Shows [content] in a sheet until the handle is disposed; [dismissHandler] is called when it goes. */
  fun showSheet(content: @Composable () -> Unit, dismissHandler: () -> Unit): DisposableHandle
}

/** The sheet handler of the overlay host a composable is drawn in; null outside any. */
val LocalComposeOverlayDynamicSheetHandler = staticCompositionLocalOf<ComposeOverlayDynamicSheetHandler?> { null }
