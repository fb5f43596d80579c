/*
 * Compose tests that show a MarketPagingTabsWithPagerState with four pages through
 * MarketPagingTabs. Tab n is labelled "Tab n" and page n shows "Page n". The tests check four
 * things. Taps and swipes keep the selected tab, the visible page and the indicator bounds in
 * step. A page refused by isPageAllowed can be reached neither by tapping nor by swiping. A
 * selectTab issued while a swipe is still scrolling wins once the pager stops. Each test calls
 * showTabs once, which sets the rule's content.
 */
package com.squareup.ui.market.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarketPagingTabsWithPagerStateTest {
  @get:Rule val rule = createComposeRule()

  private fun showTabs(isPageAllowed: ((Int) -> Boolean)? = null): MarketPagingTabsWithPagerState {
    // The first lambda fixes the page count at 4 and the second builds the tab for each index. The
    // trailing lambda is each page's content, filling the pager.
    val tabs = MarketPagingTabsWithPagerState({ 4 }, { MarketTab("Tab $it") }, isPageAllowed = isPageAllowed) { page ->
      BasicText("Page $page", Modifier.fillMaxSize())
    }
    rule.setContent { MarketPagingTabs(tabs, Modifier.fillMaxSize()) }
    return tabs
  }

  /** The indicator's start and end edges over [tab] as the row lays it out. */
  private fun tabEdges(tab: Int) = rule.onNodeWithText("Tab $tab").fetchSemanticsNode().boundsInRoot.let { it.left to it.right }

  @Test fun aTapMovesThePagerAndTheIndicatorAndASwipeMovesTheSelectedTab() {
    val tabs = showTabs()
    rule.onNodeWithText("Tab 2").performClick()
    // waitForIdle lets the page animation started by the tap finish before the page and selection
    // are read.
    rule.waitForIdle()
    rule.onNodeWithText("Page 2").assertExists()
    rule.onNodeWithText("Tab 2").assertIsSelected()
    // The indicator's first and second bounds must equal the tapped tab's left and right edges in
    // root coordinates.
    assertEquals(tabEdges(2), tabs.indicatorBounds.let { it.first to it.second })

    // A right swipe on page 2 brings in the previous page, so tab 1 becomes selected.
    rule.onNodeWithText("Page 2").performTouchInput { swipeRight() }
    rule.waitForIdle()
    assertEquals(1, tabs.selectedTab)
    rule.onNodeWithText("Tab 1").assertIsSelected()
    assertEquals(tabEdges(1), tabs.indicatorBounds.let { it.first to it.second })
  }

  @Test fun aRefusedPageIsNeitherSelectedNorSwipedTo() {
    // Only page 1 is refused; pages 0, 2 and 3 stay reachable.
    val tabs = showTabs(isPageAllowed = { it != 1 })
    rule.onNodeWithText("Tab 1").performClick()
    rule.waitForIdle()
    // The tap on the refused tab leaves the selection on tab 0.
    assertEquals(0, tabs.selectedTab)
    // A left swipe from page 0 would move to page 1, which is refused, so the selection stays at
    // 0.
    rule.onNodeWithText("Page 0").performTouchInput { swipeLeft() }
    rule.waitForIdle()
    assertEquals(0, tabs.selectedTab)
    rule.onNodeWithText("Tab 0").assertIsSelected()
  }

  @Test fun aTabSelectedWhileASwipeSettlesIsSelectedOnceThePagerStops() {
    val tabs = showTabs()
    // With the clock frozen, the swipe stays mid-scroll until frames are advanced by hand.
    rule.mainClock.autoAdvance = false
    rule.onNodeWithText("Page 0").performTouchInput { swipeLeft() }
    rule.mainClock.advanceTimeByFrame()
    // One frame in, the pager is still scrolling, which is the state this test needs for the call
    // below.
    assertTrue(tabs.pagerState.isScrollInProgress)
    // UNDISPATCHED starts the coroutine at once on the UI thread, so selectTab begins while the
    // swipe is still in flight rather than after a dispatch.
    rule.runOnUiThread { MainScope().launch(start = UNDISPATCHED) { tabs.selectTab(3) } }
    rule.mainClock.autoAdvance = true
    // Letting the clock run again finishes both the swipe and the requested selection.
    rule.waitForIdle()
    // The final tab is 3, the requested one, and not the page the swipe was heading to.
    assertEquals(3, tabs.selectedTab)
    rule.onNodeWithText("Page 3").assertExists()
  }
}
