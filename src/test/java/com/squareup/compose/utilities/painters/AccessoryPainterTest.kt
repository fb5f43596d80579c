/*
 * Renders an accessory painter in a real Compose window, draws the window into a bitmap, and
 * checks colours at points inside the painter's on-screen bounds. The style is the large accessory
 * style with its background, text and icon colours replaced, so each colour found in the bitmap
 * can be traced to one of those fields. Each test calls paint once. paint sets the content, waits
 * for idle, draws the decor view, and reads the bounds of the node tagged "accessory". Those
 * bounds are in window coordinates, which match bitmap coordinates because the bitmap covers the
 * whole decor view.
 */
package com.squareup.compose.utilities.painters

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.squareup.ui.market.core.components.properties.Accessory
import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.SlicingContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/**
 * NATIVE graphics mode makes drawing to a Canvas produce real pixels, which the getPixel checks
 * depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccessoryPainterTest {
  @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

  /**
   * toInt keeps the 32 ARGB bits of the Long literal, giving the signed Int form that
   * Bitmap.getPixel returns, so assertEquals can compare them directly.
   */
  private val blue = 0xFF0000FF.toInt()
  private val style = SlicingContext().stylesheet<MarketStylesheet>().accessoryStyle[Accessory.Size.LARGE].copy(
    backgroundColor = MarketColor(blue),
    textColor = MarketColor.WHITE,
    iconColor = MarketColor("#00FF00"),
  )

  /**
   * A rule accepts setContent only once per test, so each test calls this helper exactly once.
   * waitForIdle must run before drawing so that composition and layout have produced a sized view.
   */
  private fun paint(data: AccessoryPainterData): Pair<Bitmap, Rect> {
    rule.setContent { Image(rememberAccessoryPainter(data, style), null, Modifier.testTag("accessory")) }
    rule.waitForIdle()
    val view = rule.activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap to rule.onNodeWithTag("accessory").fetchSemanticsNode().boundsInWindow
  }

  @Test fun paintsInitialsCentredOnItsRoundedBackground() {
    val (bitmap, bounds) = paint(AccessoryPainterData.Initials("W"))
    // Three pixels in from the left edge, on the centre row, is inside the background shape and
    // away from the glyph, so it must be the background colour.
    assertEquals(blue, bitmap.getPixel(bounds.left.toInt() + 3, bounds.center.y.toInt()))
    // Keeps every pixel in the bounds whose red channel is over 200. The blue background has no
    // red, so only the white text passes.
    val text = (bounds.left.toInt() until bounds.right.toInt()).flatMap { x ->
      (bounds.top.toInt() until bounds.bottom.toInt()).map { y -> x to y }
    }.filter { (x, y) -> android.graphics.Color.red(bitmap.getPixel(x, y)) > 200 }
    // An empty set would mean no text was drawn, and the minOf and maxOf calls below would throw
    // on it.
    assertTrue(text.isNotEmpty())
    // The glyph's ink sits in the middle of the painter, across and down.
    assertTrue(abs((text.minOf { it.first } + text.maxOf { it.first }) / 2f - bounds.center.x) <= 3)
    assertTrue(abs((text.minOf { it.second } + text.maxOf { it.second }) / 2f - bounds.center.y) <= 6)
  }

  @Test fun paintsItsIconTintedAndCentred() {
    val (bitmap, bounds) = paint(AccessoryPainterData.Icon(ColorPainter(Color.Red)))
    // The centre pixel must be the style's icon colour, not the red of the ColorPainter, so the
    // icon is tinted. The next check confirms the background still surrounds it.
    assertEquals(0xFF00FF00.toInt(), bitmap.getPixel(bounds.center.x.toInt(), bounds.center.y.toInt()))
    assertEquals(blue, bitmap.getPixel(bounds.left.toInt() + 3, bounds.center.y.toInt()))
  }
}
