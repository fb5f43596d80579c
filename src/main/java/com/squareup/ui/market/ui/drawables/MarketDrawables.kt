/*
 * Builds drawable models: one from a Market icon's drawable resource, and one that stacks
 * drawables on a fixed-size canvas. `layers` runs its builder once, recording each child's offset
 * and model, and resolves sizes, offsets and children to pixels and drawables only when the model
 * is turned into a drawable for a context. `LayersDrawable` then scales every child by the ratio
 * of its bounds to that canvas, and passes drawing, alpha, colour filter and tint on to all
 * children.
 */
package com.squareup.ui.market.ui.drawables

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.squareup.ui.market.icons.MarketIcon
import com.squareup.ui.model.resources.DimenModel
import com.squareup.ui.model.resources.toPx
import com.squareup.ui.mosaic.core.DrawableModel
import com.squareup.ui.mosaic.core.DrawableModelContext
import kotlin.math.roundToInt

/** The drawable of [icon]. */
fun DrawableModelContext.marketIcon(icon: MarketIcon) {
  // A null drawable throws `IllegalStateException` here rather than reaching the view.
  drawable = DrawableModel { context -> checkNotNull(context.getDrawable(icon.drawableRes)) }
}

/**
 * Drawables laid on a [width] × [height] canvas, each at the place [block] gives it; drawn in other
 * bounds, the canvas and its layers stretch to them as one.
 */
fun DrawableModelContext.layers(width: DimenModel, height: DimenModel, block: Layers.() -> Unit) {
  val layers = Layers().apply(block).layers.toList()
  // Each call resolves dimensions against the given context, so one model gives correctly sized
  // drawables on displays of different density.
  drawable = DrawableModel { context ->
    LayersDrawable(
      width.toPx(context),
      height.toPx(context),
      layers.map { (x, y, model) -> LayersDrawable.Layer(x.toPx(context), y.toPx(context), model.toDrawable(context)) },
    )
  }
}

class Layers {
  internal val layers = mutableListOf<Triple<DimenModel, DimenModel, DrawableModel>>()

  /** Places the drawable that [block] builds with its left-top corner at ([x], [y]). */
  fun leftTop(x: DimenModel, y: DimenModel, block: DrawableModelContext.() -> Unit) {
    // A block that sets no drawable fails here, when the layers are declared.
    layers += Triple(x, y, checkNotNull(DrawableModelContext().apply(block).drawable) { "leftTop built no drawable." })
  }
}

private class LayersDrawable(
  private val width: Float,
  private val height: Float,
  private val layers: List<Layer>,
) : Drawable() {
  class Layer(val x: Float, val y: Float, val drawable: Drawable)

  override fun getIntrinsicWidth() = width.roundToInt()

  override fun getIntrinsicHeight() = height.roundToInt()

  override fun onBoundsChange(bounds: Rect) {
    /**
     * Offsets and each child's intrinsic size scale alike: with a 24 px wide canvas in 48 px
     * bounds, scaleX is 2, so a layer at x 4 and 10 px wide spans 8 to 28 px from the left.
     */
    val scaleX = bounds.width() / width
    val scaleY = bounds.height() / height
    for (layer in layers) {
      layer.drawable.setBounds(
        bounds.left + (layer.x * scaleX).roundToInt(),
        bounds.top + (layer.y * scaleY).roundToInt(),
        bounds.left + ((layer.x + layer.drawable.intrinsicWidth) * scaleX).roundToInt(),
        bounds.top + ((layer.y + layer.drawable.intrinsicHeight) * scaleY).roundToInt(),
      )
    }
  }

  /**
   * Layers draw in insertion order, so later ones cover earlier ones.
   */
  override fun draw(canvas: Canvas) = layers.forEach { it.drawable.draw(canvas) }

  override fun setAlpha(alpha: Int) = layers.forEach { it.drawable.alpha = alpha }

  override fun setColorFilter(colorFilter: ColorFilter?) = layers.forEach { it.drawable.colorFilter = colorFilter }

  override fun setTintList(tint: ColorStateList?) = layers.forEach { it.drawable.setTintList(tint) }

  /**
   * Reported as translucent whatever the layers are.
   */
  @Deprecated("Deprecated in Java")
  override fun getOpacity() = PixelFormat.TRANSLUCENT
}
