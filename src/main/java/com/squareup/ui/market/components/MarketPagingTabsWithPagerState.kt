package com.squareup.ui.market.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.saveable.SaverScope
import com.squareup.ui.market.components.internal.FloatPair
import com.squareup.ui.market.components.internal.FloatPairArray
import com.squareup.ui.market.components.internal.lerp
import com.squareup.ui.market.components.internal.UnstyledTabRowState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The [MarketPagingTabsState] implementation that drives a pager.
 *
 * Call [selectTab] or [animateSelectTab] to programmatically select a tab. Both wait for any
 * pager scroll in progress to finish before moving the pager to the new tab.
 *
 * User input is blocked while a programmatic selection is running. User input is also blocked if
 * [isPageAllowed] returns `false` for the page that the user tried to scroll to.
 *
 * @param isPageAllowed If non-null, this function is consulted to determine if a page can be
 * scrolled to or selected. Defaults to null.
 *
 * @param defaultAnimation The animation spec to use when the pager needs to scroll to a new page.
 */
public class MarketPagingTabsWithPagerState(
  pageCount: () -> Int,
  tab: (Int) -> MarketTab,
  initialPage: Int = 0,
  isPageAllowed: ((Int) -> Boolean)? = null,
  defaultAnimation: AnimationSpec<Float> = spring(),
  pageContent: @Composable (Int) -> Unit
) : MarketPagingTabsState(pageCount, tab, defaultAnimation) {

  /**
   * These are held in snapshot state so that replacing them triggers recomposition of the readers.
   */
  internal var updatedPageContent: @Composable (Int) -> Unit by mutableStateOf(pageContent)

  internal var isPageAllowed: ((Int) -> Boolean)? by mutableStateOf(isPageAllowed)

  /**
   * The number of programmatic tab selections currently running. User scrolling is blocked while
   * this is greater than zero.
   */
  private var userScrollBlockers: Int by mutableIntStateOf(0)

  private val hasUserScrollBlockers get() = userScrollBlockers > 0

  /**
   * Indicates whether the pager is allowed to respond to user gestures and scroll.
   */
  private val userScrollEnabled: Boolean by derivedStateOf { calculateIsUserScrollAllowed() }

  private val _pagerState = MutableMarketPagerState(
      initialPage,
      pageCount = { tabCount },
      userScrollEnabled = { userScrollEnabled },
      onPageChange = { requireValidTab(it) }
  )

  /**
   * The bounds (left and right edges) of each tab, as last reported by [rowState].
   */
  private var tabBounds: FloatPairArray by mutableStateOf(
      value = FloatPairArray(tabCount),
      policy = FloatPairArrayMutationPolicy
  )

  private val mutex = MutatorMutex()

  override val rowState: UnstyledTabRowState = object : UnstyledTabRowState {
    override val tabCount: Int get() = this@MarketPagingTabsWithPagerState.tabCount

    override val tabToKeepInViewHint: Float
      get() = when {
        // While the indicator is animating, keep the target tab in view so that the tab row
        // doesn't jump around when the pager page changes before the pager catches up.
        animatedIndicatorBounds.isRunning -> _indicatorTargetTab.toFloat()
        else                              -> _pagerState.currentPage + _pagerState.currentPageOffsetFraction
      }

    override fun updateTabBounds(bounds: FloatPairArray) {
      // Bounds must contain exactly one entry per tab.
      require(bounds.size == tabCount) {
        "Expected size of bounds to be equal to number of tabs (${pageCount()}), " +
            "but was ${bounds.size}"
      }
      this@MarketPagingTabsWithPagerState.tabBounds = bounds.copyOf()
    }

    override fun getTabBounds(tab: Int): FloatPair = this@MarketPagingTabsWithPagerState.tabBounds[tab]
  }

  /**
   * Holds the animation state of the indicator while it moves across the tab row to a newly
   * selected tab. When it is not running, the indicator follows the pager instead (see
   * [calculateIndicatorBoundsFromPager]).
   */
  private val animatedIndicatorBounds: Animatable<FloatPair, AnimationVector2D> =
    Animatable(
        initialValue = FloatPair(0f, 0f),
        typeConverter = FloatPair.VectorConverter
    )

  /**
   * The tab that the indicator is animating towards, used by [rowState] while
   * [animatedIndicatorBounds] is running.
   */
  private var _indicatorTargetTab by mutableIntStateOf(0)

  internal val pagerState: MarketPagerState get() = _pagerState.toMarketPagerState()

  override val selectedTab: Int get() = _pagerState.currentPage

  override val targetTab: Int get() = _pagerState.targetPage

  /**
   * True while a tab selection is waiting for the pager to stop scrolling.
   */
  internal var isWaitingToAnimatePager: Boolean = false
    private set

  override val indicatorBounds: FloatPair
    get() {
      // While animating, the indicator ignores the pager. Once the animation stops, it follows the
      // pager again.
      return if (animatedIndicatorBounds.isRunning) {
        animatedIndicatorBounds.value
      } else {
        calculateIndicatorBoundsFromPager()
      }
    }

  override suspend fun selectTab(tab: Int) {
    if(!canSelectTab(tab)) return

    lockForTabSelection {
      _indicatorTargetTab = tab
      _pagerState.scrollToPage(tab)
    }
  }

  override suspend fun animateSelectTab(
    tab: Int,
    animationSpec: AnimationSpec<Float>?
  ) {
    if(!canSelectTab(tab)) return

    lockForTabSelection {
      _indicatorTargetTab = tab
      // coroutineScope returns only once both the indicator animation and the pager scroll have
      // finished, so the lock is held until both are done.
      coroutineScope {
        launch {
          // The animation starts from where the indicator is currently drawn, so it does not jump
          // when the animation takes over from the pager.
          animatedIndicatorBounds.snapTo(calculateIndicatorBoundsFromPager())
          animatedIndicatorBounds.animateTo(tabBounds[tab])
        }
        _pagerState.animateScrollToPage(tab, animationSpec ?: defaultAnimation)
      }
    }
  }

  private fun canSelectTab(tab: Int): Boolean {
    requireValidTab(tab)

    // Comparing against false means that a null isPageAllowed allows every page.
    if(isPageAllowed?.invoke(tab) == false) return false

    // While the indicator is animating, a repeat selection of the same target tab is rejected.
    // Any other selection waits for a pager scroll in progress to finish (see lockForTabSelection).
    if (animatedIndicatorBounds.isRunning) {
      if (tab == _indicatorTargetTab) return false
    }

    return true
  }

  /**
   * Blocks user scrolling while [block] runs under [mutex], after any pager scroll in progress
   * has finished.
   */
  private suspend inline fun lockForTabSelection(crossinline block: suspend () -> Unit) {
    // The counter is changed inside a mutable snapshot so that userScrollEnabled sees it as soon
    // as the selection starts. It is a count rather than a flag because several selections can be
    // queued on the mutex at once.
    Snapshot.withMutableSnapshot { userScrollBlockers++ }
    try {
      // A new mutate call cancels the selection already running under this mutex, so the most
      // recent call to selectTab or animateSelectTab wins.
      mutex.mutate {
        // User scrolling is already blocked at this point, so no new gesture can start. Only a
        // scroll that was already in progress is awaited.
        waitForPagerToNotBeScrolling()
        block()
      }
    } finally {
      // This runs in finally so that a cancelled or failed selection still releases its block on
      // user scrolling.
      Snapshot.withMutableSnapshot { userScrollBlockers-- }
    }
  }

  private suspend fun waitForPagerToNotBeScrolling() {
    isWaitingToAnimatePager = true
    try {
      snapshotFlow { _pagerState.isScrollInProgress }
          .first { !it }
    } finally {
      isWaitingToAnimatePager = false
    }
  }

  /**
   * User scrolling is allowed unless a tab selection is running, or the page the pager is
   * currently moving towards is not allowed.
   */
  private fun calculateIsUserScrollAllowed(): Boolean {
    if (hasUserScrollBlockers) return false
    val isPageAllowed = isPageAllowed ?: return true
    val pageOffset = _pagerState.currentPageOffsetFraction
    // The sign of the offset gives the page the pager is moving towards. A positive offset means
    // the next page and a negative offset means the previous one.
    return when {
      pageOffset > 0f -> isPageAllowed(_pagerState.currentPage + 1)
      pageOffset < 0f -> isPageAllowed(_pagerState.currentPage - 1)
      else            -> true
    }
  }

  private fun createFlingBehavior(flingBehavior: TargetedFlingBehavior) =
    object : TargetedFlingBehavior {
      override suspend fun ScrollScope.performFling(
        initialVelocity: Float,
        onRemainingDistanceUpdated: (Float) -> Unit
      ): Float = with(flingBehavior) {
        this@performFling.performFling(initialVelocity, onRemainingDistanceUpdated)
      }
    }

  /**
   * Calculates where the indicator should be positioned, assuming the animation of the indicator
   * and the scrolling of the pager happen at the same rate.
   */
  private fun calculateIndicatorBoundsFromPager(): FloatPair {
    val pageOffset = _pagerState.currentPageOffsetFraction
    return when {
      // At a zero offset, the indicator matches the current tab's bounds exactly.
      pageOffset == 0f -> tabBounds[_pagerState.currentPage]
      else             -> {
        // Interpolate between the bounds of the two tabs the pager is between.
        val floatingTabIndex = _pagerState.currentPage + pageOffset
        // For example, page 2 with offset 0.25 gives lower 2, upper 3 and fraction 0.25. Page 2
        // with offset -0.25 gives 1.75, so lower 1, upper 2 and fraction 0.75.
        val lowerIndex = floor(floatingTabIndex).toInt()
        val upperIndex = ceil(floatingTabIndex).toInt()
        val bounds = tabBounds
        val fraction = (floatingTabIndex - lowerIndex) /
            (upperIndex - lowerIndex)
        lerp(
            bounds[lowerIndex],
            bounds[upperIndex],
            fraction
        )
      }
    }
  }

  public class Saver(
    private val tabCount: () -> Int,
    private val tab: (Int) -> MarketTab,
    private val pageContent: @Composable (Int) -> Unit,
    private val isPageAllowed: ((Int) -> Boolean)?,
    private val defaultAnimation: AnimationSpec<Float>
  ) : androidx.compose.runtime.saveable.Saver<MarketPagingTabsWithPagerState, Int> {

    /**
     * Only the selected tab is saved. On restore, the lambdas and the animation spec come from
     * this Saver instead.
     */
    override fun SaverScope.save(value: MarketPagingTabsWithPagerState): Int =
      value.selectedTab

    override fun restore(value: Int): MarketPagingTabsWithPagerState {
      return MarketPagingTabsWithPagerState(
          pageCount = tabCount,
          tab = tab,
          initialPage = value,
          isPageAllowed = isPageAllowed,
          defaultAnimation = defaultAnimation,
          pageContent = pageContent
      )
    }
  }
}
