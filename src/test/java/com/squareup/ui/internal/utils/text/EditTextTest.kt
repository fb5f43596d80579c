/*
 * Checks that EditText writes typed text into its SnapshotStateEditable and leaves a read-only one
 * unchanged.
 */
package com.squareup.ui.internal.utils.text

import androidx.activity.ComponentActivity
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditTextTest {
  @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

  @Test fun typedTextGoesIntoItsStateUnlessReadOnly() {
    val editable = SnapshotStateEditable()
    // Starts with text, so an unchanged value can be told apart from an empty one.
    val readOnly = SnapshotStateEditable("Hello world!")
    rule.setContent {
      EditText(editable, Modifier.testTag("editable"))
      EditText(readOnly, Modifier.testTag("readOnly"), readOnly = true)
    }
    rule.onNodeWithTag("editable").performTextInput("Hello")
    assertEquals("Hello", editable.text)
    // Typing into a read-only field may throw, so any failure is swallowed and only the unchanged
    // text is asserted.
    runCatching { rule.onNodeWithTag("readOnly").performTextInput("!") }
    // Lets pending composition and state writes finish before the text is read.
    rule.waitForIdle()
    assertEquals("Hello world!", readOnly.text)
  }
}
