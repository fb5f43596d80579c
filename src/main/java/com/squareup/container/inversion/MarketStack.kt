package com.squareup.container.inversion

import androidx.compose.runtime.Composable
import com.squareup.container.marketoverlay.ComposeOverlayContent
import com.squareup.container.marketoverlay.MarketOverlay
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.compose.ComposeScreen

/** A [body] and the [overlays] shown over it, bottom first, drawn in Compose. */
class MarketStackScreen<out BodyT : Screen, out OverlayT : MarketOverlay<*>>(
  val body: BodyT,
  val overlays: List<OverlayT> = emptyList(),
) : ComposeScreen {
  @Composable override fun Content() = ComposeOverlayContent(this)
}

typealias MarketStack<BodyT, OverlayT> = MarketStackScreen<BodyT, OverlayT>
