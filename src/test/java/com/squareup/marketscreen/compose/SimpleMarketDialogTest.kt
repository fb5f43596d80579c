/*
 * Renders a MarketDialogStringBody under the dialog theme. Checks that its title, message, warning
 * icon and both buttons appear, and that a tap reaches only the tapped button's callback.
 */
package com.squareup.marketscreen.compose

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.squareup.ui.market.components.MarketButtonGroupRole
import com.squareup.ui.market.core.theme.MarketThemes
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleMarketDialogTest {
  @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

  @Suppress("DEPRECATION")
  @Test fun showsItsTitleMessageAndButtonsAndReportsATap() {
    val tapped = mutableListOf<String>()
    rule.setContent {
      MarketThemes(marketDialogMarketTheme) {
        // The title and body text are passed as lambdas, and the buttons are built inside the
        // buttons block: Delete under must as primary, Keep under optional as secondary.
        MarketDialogStringBody(
          state = HeaderState.Icon.Warning,
          title = { "Delete the item?" },
          bodyText = { "It cannot be brought back." },
          buttons = {
            must { Button(text = "Delete", buttonGroupRole = MarketButtonGroupRole.primary, onTap = { tapped += "Delete" }) }
            optional { Button(text = "Keep", buttonGroupRole = MarketButtonGroupRole.secondary, onTap = { tapped += "Keep" }) }
          },
        )
      }
    }
    // The title is found by its test-tag constant, which also checks that the tag is applied to
    // the title text.
    rule.onNodeWithTag(SIMPLE_MARKET_DIALOG_TITLE_TEST_TAG).assertTextEquals("Delete the item?")
    rule.onNodeWithText("It cannot be brought back.").assertExists()
    // The Warning header state shows an icon whose content description is "Warning".
    rule.onNodeWithContentDescription("Warning").assertExists()
    rule.onNodeWithText("Delete").assertExists()
    rule.onNodeWithText("Keep").performClick()
    // Only "Keep" is recorded, so Delete's callback did not run.
    assertEquals(listOf("Keep"), tapped)
  }
}
