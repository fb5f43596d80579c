/*
 * Wraps Android Canvas drawing for QR code rendering: paths are built through PathBuilder and
 * drawn with a GraphicsPaint, whose Paint stays internal to this module.
 */
package com.squareup.qrcodegenerator.custom.graphics

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/** Draws QR code parts onto [canvas]. */
class Graphics(private val canvas: Canvas) {
  fun newPath(builder: PathBuilder.() -> Unit): Path = PathBuilder().apply(builder).path

  fun drawPath(
    path: Path,
    paint: GraphicsPaint,
  ) {
    canvas.drawPath(path, paint.paint)
  }

  fun drawLine(
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
    paint: GraphicsPaint,
  ) {
    canvas.drawLine(x1, y1, x2, y2, paint.paint)
  }
}

class PathBuilder {
  internal val path = Path()

  /** Adds the rectangle at [x], [y], with its corners rounded as [rounding] says. */
  fun addShape(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    rounding: RectRounding = RectRounding.None,
  ) {
    // Corners are listed clockwise from the top left, the order that Path.addRoundRect expects.
    val corners = when (rounding) {
      RectRounding.None -> List(4) { CornerRounding(0f) }
      is RectRounding.AllCornersRounded -> List(4) { rounding.rounding }
      is RectRounding.CornersRounded ->
        listOf(rounding.topLeft, rounding.topRight, rounding.bottomRight, rounding.bottomLeft)
    }
    // Flattens the corners to eight floats, x then y for each corner; e.g.
    // AllCornersRounded(CornerRounding(4f)) gives eight 4f values, and None gives eight zeros.
    val radii = corners.flatMap { listOf(it.x, it.y) }.toFloatArray()
    path.addRoundRect(RectF(x, y, x + width, y + height), radii, Path.Direction.CW)
  }
}

/** Fills shapes and draws lines in [color] (ARGB). */
class GraphicsPaint(color: Int) {
  /**
   * Anti-aliasing smooths the rounded and diagonal edges. The 1-pixel stroke width matters for
   * drawLine, while drawPath uses the Paint's default fill style.
   */
  internal val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    strokeWidth = 1f
  }
}

/** The radii of a rounded corner. */
data class CornerRounding(
  val x: Float,
  val y: Float = x,
)

/**
 * None draws a sharp rectangle, AllCornersRounded puts one radius pair on every corner, and
 * CornersRounded sets a pair for each corner.
 */
sealed class RectRounding {
  object None : RectRounding()

  data class AllCornersRounded(val rounding: CornerRounding) : RectRounding()

  data class CornersRounded(
    val topLeft: CornerRounding,
    val topRight: CornerRounding,
    val bottomRight: CornerRounding,
    val bottomLeft: CornerRounding,
  ) : RectRounding()
}
