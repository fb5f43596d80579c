package com.squareup.ui.market.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A pager's state: its page, scroll and whether the user may scroll it. Each programmatic move
 * hands its page to [onPageChange] first.
 */
public class MutableMarketPagerState(
  initialPage: Int,
  pageCount: () -> Int,
  internal val userScrollEnabled: () -> Boolean,
  private val onPageChange: (Int) -> Unit,
) {
  internal val pagerState: PagerState = PagerState(currentPage = initialPage, pageCount = pageCount)

  public val currentPage: Int get() = pagerState.currentPage
  public val currentPageOffsetFraction: Float get() = pagerState.currentPageOffsetFraction
  public val targetPage: Int get() = pagerState.targetPage
  public val isScrollInProgress: Boolean get() = pagerState.isScrollInProgress

  public suspend fun scrollToPage(page: Int) {
    onPageChange(page)
    pagerState.scrollToPage(page)
  }

  public suspend fun animateScrollToPage(page: Int, animationSpec: AnimationSpec<Float>) {
    onPageChange(page)
    pagerState.animateScrollToPage(page, animationSpec = animationSpec)
  }

  public fun toMarketPagerState(): MarketPagerState = MarketPagerState(this)
}

/** The read-only view of a [MutableMarketPagerState] that a pager draws from. */
public class MarketPagerState internal constructor(private val state: MutableMarketPagerState) {
  internal val pagerState: PagerState get() = state.pagerState
  internal val userScrollEnabled: Boolean get() = state.userScrollEnabled()
  public val isScrollInProgress: Boolean get() = state.isScrollInProgress
}

/** The pager of [state]: its pages, which the user may scroll only when [state] allows it. */
@Composable
internal fun MarketPagingTabsPager(state: MarketPagingTabsWithPagerState, modifier: Modifier = Modifier) {
  val pager = state.pagerState
  HorizontalPager(pager.pagerState, modifier, userScrollEnabled = pager.userScrollEnabled) { page ->
    state.updatedPageContent(page)
  }
}
