/*
 * Checks where SimpleColumn places children with a fixed size, a weighted height, their own
 * alignment or an alignment line. Positions and heights are read from the semantics tree in dp.
 */
package com.squareup.ui.internal.utils.layout

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.test.assertTopPositionInRootIsEqualTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleColumnTest {
  @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

  /**
   * Left and top are measured from the root, not from the column.
   */
  private fun assertBox(tag: String, left: Dp, top: Dp, height: Dp) {
    rule.onNodeWithTag(tag).assertLeftPositionInRootIsEqualTo(left).assertTopPositionInRootIsEqualTo(top)
      .assertHeightIsEqualTo(height)
  }

  @Test fun sharesRemainingHeightByWeightAndAlignsChildren() {
    rule.setContent {
      // 250dp tall: the fixed box takes 50, which leaves 200 to split 1:3 as 50 and 150.
      SimpleColumn(Modifier.size(100.dp, 250.dp), horizontalAlignment = Alignment.End) {
        Box(Modifier.size(20.dp, 50.dp).testTag("fixed"))
        // End alignment in a 100dp column puts the 20dp box at 80 and this 30dp box at 70.
        Box(Modifier.weight(1f, fill = true).width(30.dp).testTag("one"))
        // The child's own align overrides the column's End alignment, so this box sits at 0.
        Box(Modifier.weight(3f, fill = true).width(40.dp).align(Alignment.Start).testTag("three"))
      }
    }
    assertBox("fixed", left = 80.dp, top = 0.dp, height = 50.dp)
    assertBox("one", left = 70.dp, top = 50.dp, height = 50.dp)
    assertBox("three", left = 0.dp, top = 100.dp, height = 150.dp)
  }

  @Test fun alignsByLineAndArrangesWithSpacing() {
    rule.setContent {
      // Spacing of 10dp puts each 30dp box 40dp below the one before it, giving tops of 0, 40 and
      // 80.
      SimpleColumn(Modifier.size(100.dp, 200.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // alignBy lines up the measured widths. The line of the narrow box is at 20 and that of
        // the wide box is at 40, so the narrow box shifts right by 20.
        Box(Modifier.size(20.dp, 30.dp).alignBy { it.measuredWidth }.testTag("narrow"))
        Box(Modifier.size(40.dp, 30.dp).alignBy { it.measuredWidth }.testTag("wide"))
        // With no alignBy and no horizontal alignment given, this box is centred: (100 - 20) / 2 =
        // 40.
        Box(Modifier.size(20.dp, 30.dp).testTag("centred"))
      }
    }
    assertBox("narrow", left = 20.dp, top = 0.dp, height = 30.dp)
    assertBox("wide", left = 0.dp, top = 40.dp, height = 30.dp)
    assertBox("centred", left = 40.dp, top = 80.dp, height = 30.dp)
  }
}
