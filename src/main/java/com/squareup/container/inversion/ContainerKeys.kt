package com.squareup.container.inversion

import android.content.Context
import android.view.View
import com.squareup.container.marketoverlay.DialogModal
import com.squareup.container.marketoverlay.MarketOverlay
import com.squareup.workflow.pos.MarketModalStyle
import com.squareup.workflow.pos.ViewLayerHint
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.ViewEnvironmentKey

/** True while a gatekeeper (a sign-in or lock screen, say) covers what the containers show. */
object IsGatekeeping : ViewEnvironmentKey<Boolean>() {
  override val default = false
}

/** True hides the overlays of a stack while [IsGatekeeping]. */
object HideLegacyDialogsWhenGatekeeping : ViewEnvironmentKey<Boolean>() {
  override val default = false
}

/** True lets back stack containers animate from one screen to the next. */
object PerformTransitionAnimation : ViewEnvironmentKey<Boolean>() {
  override val default = false
}

/** True lets a legacy screen pick the spot a back stack container moves to it by. */
object HonorHasSpot : ViewEnvironmentKey<Boolean>() {
  override val default = false
}

/**
 * Told when a stack starts showing overlays over its body, with the soft input mode of its window
 * then, and when it stops, so that the app can change the insets it applies; an app hands it in.
 */
interface DynamicInsetHandler {
  fun applyOverlayInsets(softInputMode: Int)

  fun removeOverlayInsets()

  companion object : ViewEnvironmentKey<DynamicInsetHandler?>() {
    override val default: DynamicInsetHandler? = null
  }
}

/** A view that shows nothing; a container swaps it for the next screen without animating. */
class BlankScreenView(context: Context) : View(context)

/**
 * The Market overlay a legacy overlay's content asks for with its [ViewLayerHint], when it asks to
 * [useMarketDesign] and so does the caller; null keeps this overlay.
 */
@Suppress("UNUSED_PARAMETER")
fun MarketOverlay<*>.replacePerLegacyScreenHint(env: ViewEnvironment, useMarketDesign: Boolean): MarketOverlay<*>? {
  val hint = content::class.java.getAnnotation(ViewLayerHint::class.java) ?: return null
  if (!hint.useMarketDesign || !useMarketDesign) return null
  return when (hint.marketModalStyle) {
    MarketModalStyle.DIALOG_MODAL -> DialogModal(content, name)
  }
}
