package com.squareup.ui.market.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.SnapshotMutationPolicy
import com.squareup.ui.market.components.internal.FloatPair
import com.squareup.ui.market.components.internal.FloatPairArray
import com.squareup.ui.market.components.internal.UnstyledTabRowState

/** A tab of a paging tab row, showing [title]. */
public class MarketTab(public val title: String)

/**
 * The state of a row of [tabCount] tabs with an indicator under the selected one. [tab] gives each
 * tab; [defaultAnimation] moves to a newly selected tab.
 */
public abstract class MarketPagingTabsState(
  protected val pageCount: () -> Int,
  public val tab: (Int) -> MarketTab,
  public val defaultAnimation: AnimationSpec<Float>,
) {
  public val tabCount: Int get() = pageCount()

  public abstract val rowState: UnstyledTabRowState
  public abstract val selectedTab: Int
  public abstract val targetTab: Int

  /** The start and end edges of the indicator. */
  public abstract val indicatorBounds: FloatPair

  public abstract suspend fun selectTab(tab: Int)

  public abstract suspend fun animateSelectTab(tab: Int, animationSpec: AnimationSpec<Float>?)

  protected fun requireValidTab(tab: Int) {
    require(tab in 0 until tabCount) { "Tab $tab is not one of the $tabCount tabs" }
  }
}

/** Tab bounds that hold the same values count as unchanged, so rereading them recomposes nothing. */
internal object FloatPairArrayMutationPolicy : SnapshotMutationPolicy<FloatPairArray> {
  override fun equivalent(a: FloatPairArray, b: FloatPairArray): Boolean = a.contentEquals(b)
}
