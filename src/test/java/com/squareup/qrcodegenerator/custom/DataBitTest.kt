package com.squareup.qrcodegenerator.custom

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.squareup.qrcodegenerator.DataBitsAppearance
import com.squareup.qrcodegenerator.DataBitsAppearance.CONNECTED
import com.squareup.qrcodegenerator.DataBitsAppearance.ROUNDED
import com.squareup.qrcodegenerator.DataBitsAppearance.STANDARD
import com.squareup.qrcodegenerator.custom.graphics.Graphics
import com.squareup.qrcodegenerator.custom.graphics.GraphicsPaint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataBitTest {
  // Row 0: two joined modules, then a gap and a lone one. Cells are 20 px after a 4 px margin; each
  // shape is 16 px, inset by 2.
  private val modules = arrayOf(booleanArrayOf(true, true, false, true))

  /** The colour at each pixel of [points] (x, y), as B (background), F (foreground) or . (untouched). */
  private fun draw(appearance: DataBitsAppearance, vararg points: Pair<Int, Int>): String {
    val bitmap = Bitmap.createBitmap(90, 30, Bitmap.Config.ARGB_8888)
    val graphics = Graphics(Canvas(bitmap))
    for (x in 0..3) {
      DataBit(QrCodeBit(modules, x, 0), 20f, 20f, 4f, 0.2f, GraphicsPaint(Color.BLACK), GraphicsPaint(Color.WHITE), appearance)
        .render(graphics)
    }
    return points.joinToString("") { (x, y) ->
      when (bitmap.getPixel(x, y)) {
        Color.BLACK -> "F"
        Color.WHITE -> "B"
        Color.TRANSPARENT -> "."
        else -> "?"
      }
    }
  }

  @Test fun drawsEachAppearance() {
    // Cell corner, shape's top-left corner, shape centre, unset module, lone module's shape corner
    // and centre, the joined module's shape corner next to its neighbour.
    val points = arrayOf(4 to 4, 6 to 6, 14 to 14, 54 to 14, 66 to 6, 74 to 14, 21 to 6)
    assertEquals("BFF.FFF", draw(STANDARD, *points))
    assertEquals("BBF.BFB", draw(ROUNDED, *points))
    assertEquals("BBF.BFF", draw(CONNECTED, *points))
  }
}
