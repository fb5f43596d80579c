package com.squareup.ui.internal.utils.layout

import androidx.compose.foundation.layout.LayoutScopeMarker
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measured
import androidx.compose.ui.layout.VerticalAlignmentLine

/** The modifiers that children of a [SimpleColumn] can use. */
@LayoutScopeMarker
@Immutable
interface SimpleColumnScope {
  /**
   * Shares the column's remaining height among weighted children by [weight]. [fillMaxConstraint]
   * makes the child take its whole share; [allowWrapContentHeight] lets it take its own height
   * when the column's height is unbounded.
   */
  @Stable
  fun Modifier.weight(
    weight: Float,
    allowWrapContentHeight: Boolean = false,
    fillMaxConstraint: Boolean = false
  ): Modifier

  @Stable
  fun Modifier.weight(weight: Float, fill: Boolean): Modifier

  @Stable
  fun Modifier.align(alignment: Alignment.Horizontal): Modifier

  /** Places the child so that the position [alignmentLineBlock] gives lines up with its siblings'. */
  @Stable
  fun Modifier.alignBy(alignmentLineBlock: (Measured) -> Int): Modifier

  @Stable
  fun Modifier.alignBy(alignmentLine: VerticalAlignmentLine): Modifier
}
