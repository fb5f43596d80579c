package com.squareup.ui.market.components.internal

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import kotlin.math.ceil
import kotlin.math.floor

/**
 * A scrolling row of [state]'s tabs, each drawn by [tab], with [indicator] drawn over them in the row's own
 * coordinates. It reports each tab's start and end edges to [state] and scrolls to keep
 * [UnstyledTabRowState.tabToKeepInViewHint] in view.
 */
@Composable
fun UnstyledTabRow(
  state: UnstyledTabRowState,
  modifier: Modifier = Modifier,
  indicator: DrawScope.() -> Unit = {},
  tab: @Composable (Int) -> Unit,
) {
  val scroll = rememberScrollState()
  LaunchedEffect(state, scroll) {
    snapshotFlow {
      // The edges of the hinted tab, or of the place between two tabs that it names.
      val hint = state.tabToKeepInViewHint.coerceIn(0f, state.tabCount - 1f)
      val lower = floor(hint).toInt()
      lerp(state.getTabBounds(lower), state.getTabBounds(ceil(hint).toInt()), hint - lower)
    }.collect { bounds ->
      val viewport = scroll.viewportSize
      when {
        bounds.first < scroll.value -> scroll.scrollTo(bounds.first.toInt())
        bounds.second > scroll.value + viewport -> scroll.scrollTo(ceil(bounds.second).toInt() - viewport)
      }
    }
  }
  Layout(
    content = { repeat(state.tabCount) { tab(it) } },
    modifier = modifier.horizontalScroll(scroll).drawWithContent {
      drawContent()
      indicator()
    },
  ) { measurables, constraints ->
    val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity)) }
    val bounds = FloatPairArray(placeables.size)
    var end = 0
    placeables.forEachIndexed { index, placeable ->
      bounds[index] = FloatPair(end.toFloat(), (end + placeable.width).toFloat())
      end += placeable.width
    }
    state.updateTabBounds(bounds)
    layout(constraints.constrainWidth(end), constraints.constrainHeight(placeables.maxOfOrNull { it.height } ?: 0)) {
      placeables.forEachIndexed { index, placeable -> placeable.place(bounds[index].first.toInt(), 0) }
    }
  }
}
