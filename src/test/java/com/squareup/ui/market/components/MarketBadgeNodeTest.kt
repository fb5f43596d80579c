/*
 * Renders a box with a high-urgency count badge, draws the whole window into a bitmap and compares
 * badge pixels with the background colour from the stylesheet. Native graphics mode makes
 * view.draw produce real pixels that can be sampled.
 */
package com.squareup.ui.market.components

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.squareup.ui.market.core.components.properties.Badge
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.SlicingContext
import com.squareup.ui.market.graphics.toComposeColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarketBadgeNodeTest {
  @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

  @Test fun drawsACountPillCentredNearTheTopEndCorner() {
    // The badge style of the default Market stylesheet, also used below for the expected pill
    // colour.
    val style = SlicingContext().stylesheet<MarketStylesheet>().badgeStyle
    rule.setContent {
      // The 60dp padding leaves room outside the 100dp box for the badge past its top-end corner.
      Box(
        Modifier.padding(60.dp).size(100.dp).background(Color.White).testTag("badged")
          .marketBadge(BadgeValue(count = 3, urgency = Badge.Urgency.HIGH), style, TextStyle(Color.White, 40.sp)),
      )
    }
    rule.waitForIdle()
    val view = rule.activity.window.decorView
    // Drawing the decor view captures the whole window, including the part of the badge outside
    // the box's bounds.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // Bounds are in window pixels, so the dp offsets below are multiplied by density.
    val bounds = rule.onNodeWithTag("badged").fetchSemanticsNode().boundsInWindow
    val density = rule.activity.resources.displayMetrics.density
    // The pill is centred 8dp (the badge's top-end offset) right of and below the top-end corner;
    // left of the digit its background shows.
    val centreX = bounds.right + 8 * density
    val centreY = bounds.top + 8 * density
    val pill = style.backgroundColorFor(Badge.Urgency.HIGH).toComposeColor().toArgb()
    // Sampled 18dp left of the centre, level with it, so the point misses the white digit.
    assertEquals(pill, bitmap.getPixel((centreX - 18 * density).toInt(), centreY.toInt()))
    // A point 8dp inside the box's left edge, at the same height, is not the pill colour, so the
    // pill does not stretch across the box.
    assertNotEquals(pill, bitmap.getPixel((bounds.left + 8 * density).toInt(), centreY.toInt()))
  }
}
