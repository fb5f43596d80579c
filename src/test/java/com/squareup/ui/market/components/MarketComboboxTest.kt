/*
 * Compose UI tests that run under Robolectric and drive MarketCombobox through its search field,
 * which is found by test tag. Each test keeps the query in remembered state, so each text change
 * recomposes the combobox. The first test rebuilds the option list from a filter on every query
 * and records which option callbacks fire. The second builds tags from a snapshot state list whose
 * click handlers remove their own entry, then presses Backspace in the empty field.
 */
package com.squareup.ui.market.components

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.input.TextFieldValue
import com.squareup.ui.market.components.core.MarketComboboxId
import com.squareup.ui.market.text.TextValue
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarketComboboxTest {
  @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

  /**
   * A getter, so each use looks the node up again in the current semantics tree rather than
   * holding one interaction from before a recomposition.
   */
  private val field get() = rule.onNodeWithTag(MarketComboboxId.SearchFieldId)

  @Test fun showsTheOptionsFilteredByTheQueryAndCallsTheChosenOne() {
    val chosen = mutableListOf<String>()
    rule.setContent {
      var query by remember { mutableStateOf(TextFieldValue("")) }
      // Case-insensitive contains: with "ch" both "Cheddar" and "Chili" match and "BBQ" does not.
      // The empty starting query matches all three, since every string contains "". Each surviving
      // flavor becomes an option whose callback appends that flavor to chosen.
      val options = listOf("BBQ", "Cheddar", "Chili").filter { it.contains(query.text, ignoreCase = true) }
        .map { flavor -> OptionData.TextOption(TextValue(flavor)) { chosen += flavor } }
      MarketCombobox(query = query, onQueryChange = { query = it }, options = options.toImmutableList())
    }
    // Typing goes through onQueryChange, which writes query, so the content recomposes with the
    // filtered list before the next lookups.
    field.performTextInput("ch")
    rule.onNodeWithText("Cheddar").assertExists()
    rule.onNodeWithText("BBQ").assertDoesNotExist()
    // Only this click runs an option callback, so chosen must hold exactly the one flavor.
    rule.onNodeWithText("Chili").performClick()
    assertEquals(listOf("Chili"), chosen)
  }

  @OptIn(ExperimentalTestApi::class)
  @Test fun backspaceOnAnEmptyQueryFocusesTheLastTagThenRemovesIt() {
    // A snapshot state list, so removing an entry recomposes the content that maps it into tags.
    val tags = mutableStateListOf("BBQ", "Chili")
    rule.setContent {
      var query by remember { mutableStateOf(TextFieldValue("")) }
      // Each tag's onClick removes its own label from tags, so a removal shows up as a shorter
      // list in the assertions.
      MarketCombobox(
        query = query,
        onQueryChange = { query = it },
        options = persistentListOf(),
        tags = tags.map { TagData.Tag(it, onClick = { tags -= it }, contentDescription = "Remove $it") }.toImmutableList(),
      )
    }
    // The click gives the field focus, so the key events that follow are delivered to it.
    field.performClick()
    field.performKeyInput { pressKey(Key.Backspace) }
    // The first Backspace on the empty query removes nothing; both tags are still there.
    assertEquals(listOf("BBQ", "Chili"), tags)
    field.performKeyInput { pressKey(Key.Backspace) }
    // The second Backspace removes the last tag, "Chili", and leaves "BBQ".
    assertEquals(listOf("BBQ"), tags)
  }
}
