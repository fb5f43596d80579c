package com.squareup.sdk.mobilepayments.marketui.style

import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Modifier

/** Pads the content clear of the system bars, display cutouts and the keyboard. */
fun Modifier.withSafeDrawingInsetsPadding(): Modifier = safeDrawingPadding()
