package com.squareup.ui.market.core.theme.styles.overlays

import android.view.WindowManager.LayoutParams
import com.squareup.ui.market.core.animation.MarketSpring
import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.model.resources.DimenModel

/** How an overlay's window makes room for the soft keyboard: [flag] is the window's adjust mode. */
enum class MarketSoftInputMode(val flag: Int) {
  ADJUST_PAN(LayoutParams.SOFT_INPUT_ADJUST_PAN),
  ADJUST_RESIZE(LayoutParams.SOFT_INPUT_ADJUST_RESIZE),
}

/**
 * The style of an overlay window: its layout on a compact screen, and on a regular one, which is at
 * least [regularMinWidth] wide.
 */
data class MarketModalOverlayStyle(
  val compact: MarketModalOverlayLayoutStyle,
  val regular: MarketModalOverlayLayoutStyle,
  val regularMinWidth: DimenModel,
)

/**
 * How an overlay window looks: the [scrimColor] over what lies under it, its [backgroundColor] and
 * [cornerRadius], the [margin] it keeps from the screen's edges, its [width] (null: as wide as the
 * screen allows), and the springs it comes and goes by.
 */
data class MarketModalOverlayLayoutStyle(
  val scrimColor: MarketColor,
  val backgroundColor: MarketColor,
  val cornerRadius: DimenModel,
  val margin: DimenModel,
  val width: DimenModel?,
  val animation: Animation,
) {
  data class Animation(val enterAnimation: MarketSpring, val exitAnimation: MarketSpring)
}

// Built and cached by the stylesheet; no code here reads a member of it.
class MarketOverlayManagerStyle
