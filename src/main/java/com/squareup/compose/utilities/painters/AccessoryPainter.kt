/*
 * Draws a rounded-rectangle background at a fixed width and height, then centers either one line
 * of initials or a tinted icon on it, depending on the data variant. The initials' size is
 * measured once, lazily, and reused for centering. Icon drawing shifts the canvas and then
 * restores it.
 */
package com.squareup.compose.utilities.painters

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText

class AccessoryPainter internal constructor(
  private val textMeasurer: TextMeasurer,
  private val width: Float,
  private val height: Float,
  private val data: AccessoryPainterData,
  private val textStyle: TextStyle,
  private val iconColor: Color,
  private val iconSize: Size,
  private val backgroundColor: Color,
  private val cornerRadius: Float
) : Painter() {
  override val intrinsicSize: Size = Size(width, height)

  /**
   * Computed only when the Initials branch first reads it. It uses the same style, wrap and line
   * limit as drawText so the centering matches the drawn text.
   */
  private val initialsTextSize by lazy {
    val initials = (data as? AccessoryPainterData.Initials)?.initials
    textMeasurer.measure(
      text = initials.orEmpty(),
      style = textStyle,
      softWrap = SOFT_WRAP,
      maxLines = MAX_LINES
    ).size
  }

  override fun DrawScope.onDraw() {
    drawRoundRect(
      color = backgroundColor,
      topLeft = Offset.Zero,
      size = intrinsicSize,
      cornerRadius = CornerRadius(cornerRadius)
    )

    when (data) {
      is AccessoryPainterData.Initials -> {
        // Centers within the constructor width and height. For example, width 40 and text width 20
        // give x = 10. Text wider than the painter gives a negative offset.
        val offset = Offset(
          x = (width - initialsTextSize.width) / 2,
          y = (height - initialsTextSize.height) / 2
        )

        drawText(
          textMeasurer = textMeasurer,
          text = data.initials,
          topLeft = offset,
          style = textStyle,
          softWrap = SOFT_WRAP,
          maxLines = MAX_LINES
        )
      }

      is AccessoryPainterData.Icon -> {
        // Uses the draw scope's actual size, not intrinsicSize, so the icon stays centered when
        // drawn larger. For example, width 48 with a 24 icon gives dx = 12.
        val dx = (this.size.width - iconSize.width) / 2
        val dy = (this.size.height - iconSize.height) / 2

        drawContext.transform.translate(left = dx, top = dy)
        try {
          with(data.icon) {
            draw(
              size = iconSize,
              colorFilter = ColorFilter.tint(iconColor)
            )
          }
        } finally {
          // Runs even if the icon draw throws, so later drawing in this scope is not left shifted.
          drawContext.transform.translate(left = -dx, top = -dy)
        }
      }
    }
  }

  private companion object {
    const val MAX_LINES = 1
    const val SOFT_WRAP = false
  }
}
