/*
 * Draws one QR module onto a Graphics canvas, and draws nothing when the bit is unset. A set bit
 * first fills its whole cell with the background paint. It then draws a foreground shape, shrunk
 * by marginRatio and centred in the cell, whose corner rounding is picked by DataBitsAppearance.
 * In CONNECTED mode it also draws foreground lines on the sides that touch set neighbours, and
 * rounds only the corners where both adjoining neighbours are unset.
 */
package com.squareup.qrcodegenerator.custom

import com.squareup.qrcodegenerator.DataBitsAppearance
import com.squareup.qrcodegenerator.custom.graphics.CornerRounding
import com.squareup.qrcodegenerator.custom.graphics.Graphics
import com.squareup.qrcodegenerator.custom.graphics.GraphicsPaint
import com.squareup.qrcodegenerator.custom.graphics.RectRounding

class DataBit(
  private val bit: QrCodeBit,
  private val width: Float,
  private val height: Float,
  private val marginSize: Float,
  private val marginRatio: Float,
  private val foreground: GraphicsPaint,
  private val background: GraphicsPaint,
  private val dataBitsAppearance: DataBitsAppearance
) : QrDataComponent() {

  fun render(graphics: Graphics) {
    if (!bit.isSet()) {
      return
    }

    // Cell origin is the outer margin plus grid index times cell size, e.g. marginSize 4, bit.x 3,
    // width 10 gives x = 34.
    val x = marginSize + bit.x * width
    val y = marginSize + bit.y * height

    // Paint intermediate background
    graphics.drawPath(graphics.newPath {
      addShape(x, y, width, height)
    }, background)

    // With marginRatio 0.2 and width 10, the inset shape is 8 wide and marginX is 1, so the shape
    // sits centred with equal gaps on both sides.
    val rawDataImageSize = 1 - marginRatio
    val dataImageWidth = width * rawDataImageSize
    val dataImageHeight = height * rawDataImageSize
    val marginX = (width - dataImageWidth) / 2
    val marginY = (height - dataImageHeight) / 2

    val rounding = when (dataBitsAppearance) {
      DataBitsAppearance.STANDARD -> RectRounding.None
      DataBitsAppearance.CONNECTED -> {
        // Each set neighbour gets a line along the matching edge, drawn from the cell origin (x,
        // y) and spanning the inset width or height.
        if (bit.left.isSet()) {
          graphics.drawLine(x, y, x, y + dataImageHeight, foreground)
        }
        if (bit.up.isSet()) {
          graphics.drawLine(x, y, x + dataImageWidth, y, foreground)
        }
        if (bit.right.isSet()) {
          graphics.drawLine(
              x + dataImageWidth,
              y,
              x + dataImageWidth,
              y + dataImageHeight,
              foreground
          )
        }
        if (bit.down.isSet()) {
          graphics.drawLine(x, y + dataImageHeight, x + dataImageWidth, y + dataImageHeight, foreground)
        }

        // A corner is rounded only when both neighbours touching it are unset.
        val roundTopLeft = !bit.up.isSet() && !bit.left.isSet()
        val roundTopRight = !bit.up.isSet() && !bit.right.isSet()
        val roundBottomRight = !bit.down.isSet() && !bit.right.isSet()
        val roundBottomLeft = !bit.down.isSet() && !bit.left.isSet()

        // An isolated bit uses a fixed radius of 0.29 of the inset size, e.g. 2.32 for an 8-wide
        // shape, which is smaller than the half-size radius used for partly rounded corners.
        if (roundTopLeft && roundTopRight && roundBottomRight && roundBottomLeft) {
          RectRounding.AllCornersRounded(
              CornerRounding(
                  0.29f * dataImageWidth,
                  0.29f * dataImageHeight
              )
          )
        } else {
          RectRounding.CornersRounded(
              cornerRounding(dataImageWidth, dataImageHeight, roundTopLeft),
              cornerRounding(dataImageWidth, dataImageHeight, roundTopRight),
              cornerRounding(dataImageWidth, dataImageHeight, roundBottomRight),
              cornerRounding(dataImageWidth, dataImageHeight, roundBottomLeft)
          )
        }
      }
      // Radii of half the width and half the height make the shape an ellipse, or a circle when
      // the cell is square.
      DataBitsAppearance.ROUNDED -> RectRounding.AllCornersRounded(CornerRounding(
          x = dataImageWidth / 2,
          y = dataImageHeight / 2
      ))
    }

    // Drawn after the background fill so the foreground shape paints on top of it.
    graphics.drawPath(graphics.newPath {
      addShape(
          x = x + marginX,
          y = y + marginY,
          width = dataImageWidth,
          height = dataImageHeight,
          rounding = rounding
      )
    }, foreground)
  }

  /**
   * Gives a half-size radius to a corner that should round and zero rounding to one that stays
   * square.
   */
  private fun cornerRounding(
    dataImageWidth: Float,
    dataImageHeight: Float,
    roundCorner: Boolean
  ): CornerRounding =
    if (roundCorner) {
      CornerRounding(
          x = dataImageWidth / 2,
          y = dataImageHeight / 2
      )
    } else {
      CornerRounding(0f)
    }
}
