package com.squareup.ui.market.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import com.squareup.ui.market.components.internal.FloatPair
import com.squareup.ui.market.components.internal.FloatPairArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarketPagingTabsWithPagerStateTest {
  @get:Rule val rule = createComposeRule()
  private lateinit var scope: CoroutineScope

  private fun showTabs(isPageAllowed: ((Int) -> Boolean)? = null): MarketPagingTabsWithPagerState {
    val tabs = MarketPagingTabsWithPagerState({ 3 }, { MarketTab("Tab $it") }, isPageAllowed = isPageAllowed) { page ->
      BasicText("Page $page")
    }
    // The row reports each tab's start and end edges.
    tabs.rowState.updateTabBounds(FloatPairArray(3).apply { for (tab in 0..2) this[tab] = FloatPair(tab * 100f, tab * 100f + 80f) })
    rule.setContent {
      scope = rememberCoroutineScope()
      MarketPagingTabsPager(tabs, Modifier.size(200.dp).testTag("pager"))
    }
    return tabs
  }

  @Test fun animateSelectTabMovesThePagerTheSelectionAndTheIndicator() {
    val tabs = showTabs()
    rule.runOnIdle { scope.launch { tabs.animateSelectTab(2, null) } }
    rule.waitForIdle()
    assertEquals(2, tabs.selectedTab)
    rule.onNodeWithText("Page 2").assertExists()
    assertEquals(FloatPair(200f, 280f), tabs.indicatorBounds)
  }

  @Test fun aRefusedPageIsNeitherSelectedNorSwipedTo() {
    val tabs = showTabs(isPageAllowed = { it != 1 })
    rule.runOnIdle { scope.launch { tabs.animateSelectTab(1, null) } }
    rule.waitForIdle()
    assertEquals(0, tabs.selectedTab)
    rule.onNodeWithTag("pager").performTouchInput { swipeLeft() }
    rule.waitForIdle()
    assertEquals(0, tabs.selectedTab)
    assertEquals(FloatPair(0f, 80f), tabs.indicatorBounds)
  }
}
