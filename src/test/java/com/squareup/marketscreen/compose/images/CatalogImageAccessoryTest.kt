/*
 * Checks how a CatalogImageAccessoryModel becomes a leading accessory. With a loadable URL it
 * shows the image, and with a blank URL it draws initials on the placeholder colour.
 * createStyledAccessory picks a white or dark text colour from the placeholder, and keeps the
 * given style when the colour does not parse. Rendered cases are captured by drawing the decor
 * view into a bitmap and sampling pixels inside the node whose content description is "item".
 */
package com.squareup.marketscreen.compose.images

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import coil3.ImageLoader
import com.squareup.ui.market.core.components.properties.Accessory
import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.SlicingContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatalogImageAccessoryTest {
  @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

  private fun show(model: CatalogImageAccessoryModel) {
    val imageLoader = ImageLoader.Builder(rule.activity).build()
    // A new Coil ImageLoader is built for each model. "item" is the content description that
    // pixels() later uses to find the bounds.
    rule.setContent { model.toLeadingAccessory(imageLoader, "item").content() }
  }

  private fun pixels(): Pair<Bitmap, androidx.compose.ui.geometry.Rect> {
    val view = rule.activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // Bounds in window coordinates match bitmap coordinates because the bitmap covers the entire
    // decor view.
    return bitmap to rule.onNodeWithContentDescription("item").fetchSemanticsNode().boundsInWindow
  }

  @Test fun showsTheItemsImageLoadedFromALocalFile() {
    val file = File.createTempFile("item", ".png").apply { deleteOnExit() }
    val magenta = 0xFFFF00FF.toInt()
    file.outputStream().use {
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(magenta) }
        .compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    show(CatalogImageAccessoryModel("AB", "file://${file.path}", Accessory.Size.LARGE, "FFFF00"))
    // Loading is asynchronous, so the test polls for up to 10 seconds, redrawing the bitmap each
    // time, until the centre pixel turns magenta.
    rule.waitUntil(10_000) {
      val (bitmap, bounds) = pixels()
      bitmap.getPixel(bounds.center.x.toInt(), bounds.center.y.toInt()) == magenta
    }
  }

  @Test fun showsBlackInitialsOnABrightPlaceholderWhenTheUrlIsBlank() {
    // A URL made only of a space is treated as no URL, so the placeholder with initials is drawn.
    show(CatalogImageAccessoryModel("AB", " ", Accessory.Size.LARGE, "FFFF00"))
    rule.waitForIdle()
    val (bitmap, bounds) = pixels()
    assertEquals(0xFFFFFF00.toInt(), bitmap.getPixel(bounds.left.toInt() + 3, bounds.center.y.toInt()))
    val row = (bounds.left.toInt() until bounds.right.toInt()).map { bitmap.getPixel(it, bounds.center.y.toInt()) }
    // The yellow background has full red and green, so a pixel with both below 60 on the centre
    // row can only come from dark initials.
    assertTrue(row.any { android.graphics.Color.red(it) < 60 && android.graphics.Color.green(it) < 60 })
  }

  @Test fun aDarkColourGetsWhiteInitialsAndAnInvalidOneKeepsTheStyle() {
    val style = SlicingContext().stylesheet<MarketStylesheet>().accessoryStyle[Accessory.Size.SMALL]
    // A dark placeholder colour becomes the background, and the text switches to white.
    val dark = CatalogImageAccessoryModel("AB", null, placeholderColor = "1A237E").createStyledAccessory(style)
    assertEquals(MarketColor("#1A237E"), dark.backgroundColor)
    assertEquals(MarketColor.WHITE, dark.textColor)
    // An unparsable colour returns the very style instance passed in, not a copy.
    assertSame(style, CatalogImageAccessoryModel("AB", null, placeholderColor = "not a colour").createStyledAccessory(style))
  }
}
