/*
 * Lays out paging tabs as a tab row, with a painted indicator, above the pager that one shared
 * state object drives. A tap on a tab launches a coroutine that animates that state to the tab.
 * The row's selection, the indicator's bounds and the pager's page are all read back from the same
 * state, so the tabs and pages stay in step.
 */
package com.squareup.ui.market.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.Role
import com.squareup.ui.market.components.internal.UnstyledTabRow
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.MarketPagingTabsStyle
import com.squareup.ui.market.core.theme.styles.MarketPagingTabsStyleInputs
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor
import kotlinx.coroutines.launch

/**
 * The tabs of [state] in a row over its pager. A tap on a tab selects it (unless [state] refuses it); the
 * indicator under the selected tab follows the pager while it is swiped.
 */
@Composable
public fun MarketPagingTabs(
  state: MarketPagingTabsWithPagerState,
  modifier: Modifier = Modifier,
  style: MarketPagingTabsStyle = MarketContext.marketStylesheet().pagingTabsStyle[MarketPagingTabsStyleInputs],
) {
  // Taps run in this scope because animateSelectTab suspends. The scope belongs to this
  // composable, so an animation still running is cancelled when the tabs leave the composition.
  val scope = rememberCoroutineScope()
  // The colour and height are converted once here, outside the indicator's draw lambda, which only
  // turns the height into pixels on each draw.
  val indicatorColor = style.indicatorColor.toComposeColor()
  val indicatorHeight = style.indicatorHeight.toComposeDp()
  Column(modifier) {
    // The indicator is a rectangle along the row's bottom edge, from the first to the second value
    // of indicatorBounds. For example, bounds (40, 120) and a 2 px height give an 80 by 2
    // rectangle whose top sits at size.height minus 2.
    UnstyledTabRow(
      state.rowState,
      indicator = {
        val bounds = state.indicatorBounds
        val height = indicatorHeight.toPx()
        drawRect(indicatorColor, Offset(bounds.first, size.height - height), Size(bounds.second - bounds.first, height))
      },
    ) { tab ->
      val selected = tab == state.selectedTab
      val enabled = android.R.attr.state_enabled
      // The selected tab also carries the checked state, which lets the label style give it its
      // own colour.
      val states = if (selected) intArrayOf(enabled, android.R.attr.state_checked) else intArrayOf(enabled)
      BasicText(
        state.tab(tab).title,
        Modifier
          .selectable(selected, role = Role.Tab) { scope.launch { state.animateSelectTab(tab, null) } }
          .padding(style.tabPadding.toComposeDp()),
        style = style.label.toComposeTextStyle(*states),
      )
    }
    // Through weight(1f), the pager takes all the height left under the tab row.
    MarketPagingTabsPager(state, Modifier.weight(1f))
  }
}
