package com.squareup.ui.market.components.internal

/** What a tab row reads and reports: its tabs, the tab to keep in view, and each tab's start and end edges. */
interface UnstyledTabRowState {
  val tabCount: Int

  /** The tab, possibly between two, that the row scrolls to keep in view. */
  val tabToKeepInViewHint: Float

  fun updateTabBounds(bounds: FloatPairArray)

  fun getTabBounds(tab: Int): FloatPair
}
