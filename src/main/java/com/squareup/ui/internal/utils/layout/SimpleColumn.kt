/*
 * Lays out children through a Compose Layout whose measure policy comes from
 * rememberSimpleColumnMeasurePolicy, and runs the content with simpleColumnScopeImpl as its
 * receiver. That scope's weight, align and alignBy modifiers each chain a
 * SimpleRowColumnWeightModifier onto a child, carrying a weight, an alignment or an alignment-line
 * block. The measure policy then reads those values when it measures and places the children.
 * Debug inspector data is built only when isDebugInspectorInfoEnabled is true.
 */
package com.squareup.ui.internal.utils.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Measured
import androidx.compose.ui.layout.VerticalAlignmentLine
import androidx.compose.ui.platform.NoInspectorInfo
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled

/**
 * A simplified version of [Column] with less features.
 *
 * @param modifier        modifier to apply to this layout node.
 * @param horizontalAlignment         The allowed horizontal position for the children
 * @param verticalArrangement         The allowed vertical position for the children
 */
@Composable
public inline fun SimpleColumn(
  modifier: Modifier = Modifier,
  horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
  verticalArrangement: Arrangement.Vertical = Arrangement.Top,
  content: @Composable SimpleColumnScope.() -> Unit
) {
  // The helper returns the same policy instance across recompositions unless horizontalAlignment
  // or verticalArrangement changes, so Layout keeps its policy in between.
  val measurePolicy =
    rememberSimpleColumnMeasurePolicy(horizontalAlignment, verticalArrangement)
  // Every SimpleColumn shares the same scope object; it holds no fields, so reusing it across
  // calls is fine.
  Layout(
    content = { simpleColumnScopeImpl.content() },
    modifier = modifier,
    measurePolicy = measurePolicy
  )
}

/**
 * Reuses a shared policy for the default alignment and arrangement, otherwise remembers a new one.
 */
@PublishedApi
@Composable
internal fun rememberSimpleColumnMeasurePolicy(
  horizontalAlignment: Alignment.Horizontal,
  verticalArrangement: Arrangement.Vertical
): MeasurePolicy {
  // The default pair CenterHorizontally with Top skips remember and uses no slot. Any other pair,
  // such as Start with Top, takes the remember branch keyed on both values.
  return if (horizontalAlignment == Alignment.CenterHorizontally &&
  verticalArrangement == Arrangement.Top) {
    DefaultSimpleColumnMeasurePolicy
  } else {
    remember(horizontalAlignment, verticalArrangement) {
      SimpleColumnMeasurePolicy(horizontalAlignment, verticalArrangement)
    }
  }
}

/**
 * This policy is created once, when the file is first loaded, and shared by every column that uses
 * the default alignment and arrangement.
 */
private val DefaultSimpleColumnMeasurePolicy = SimpleColumnMeasurePolicy(
  horizontalAlignment = Alignment.CenterHorizontally,
  verticalArrangement = Arrangement.Top
)

/**
 * PublishedApi lets the inline SimpleColumn, which is expanded into callers' code, reach this
 * internal value.
 */
@PublishedApi
internal val simpleColumnScopeImpl: SimpleColumnScope = object : SimpleColumnScope {
  // Both flags are passed into the modifier, so any height filling for this variant is left to
  // that modifier.
  @Stable
  override fun Modifier.weight(
    weight: Float,
    allowWrapContentHeight: Boolean,
    fillMaxConstraint: Boolean
  ) = then(
    SimpleRowColumnWeightModifier(
      weight = weight,
      allowWrapContentHeight = allowWrapContentHeight,
      fillMaxConstraint = fillMaxConstraint,
      inspectorInfo = if (isDebugInspectorInfoEnabled) {
        {
          name = "weight"
          value = weight
          properties["weight"] = weight
          properties["allowWrapContentHeight"] = allowWrapContentHeight
          properties["fillMaxConstraint"] = fillMaxConstraint
        }
      } else {
        NoInspectorInfo
      }
    )
  )

  // This variant passes only the weight and then adds its own height modifier after it. With fill
  // true it adds fillMaxHeight, otherwise wrapContentHeight.
  @Stable
  override fun Modifier.weight(
    weight: Float,
    fill: Boolean
  ) = then(
    SimpleRowColumnWeightModifier(
      weight = weight,
      inspectorInfo = if (isDebugInspectorInfoEnabled) {
        {
          name = "weight"
          value = weight
          properties["weight"] = weight
          properties["fill"] = fill
        }
      } else {
        NoInspectorInfo
      }
    )
  ).then(if (fill) Modifier.fillMaxHeight() else Modifier.wrapContentHeight())



  // This uses the same modifier type as weight, with only the alignment set.
  @Stable
  override fun Modifier.align(
    alignment: Alignment.Horizontal
  ) = then(
    SimpleRowColumnWeightModifier(
      alignment = alignment,
      inspectorInfo = if (isDebugInspectorInfoEnabled) {
        {
          name = "align"
          value = alignment
        }
      } else {
        NoInspectorInfo
      }
    )
  )

  @Stable
  override fun Modifier.alignBy(alignmentLineBlock: (Measured) -> Int) = this.then(
      SimpleRowColumnWeightModifier(
          alignmentLineBlock = alignmentLineBlock,
          inspectorInfo = if (isDebugInspectorInfoEnabled) {
            {
              name = "alignBy"
              value = alignmentLineBlock
              properties["alignByLinesBlock"] = alignmentLineBlock
            }
          } else {
            NoInspectorInfo
          }
      )
  )

  // The line is turned into a block that reads the line's position from the measured child, so it
  // follows the same path as the block overload.
  @Stable
  override fun Modifier.alignBy(alignmentLine: VerticalAlignmentLine) = this.then(
      SimpleRowColumnWeightModifier(
          alignmentLineBlock = { placeable ->
            placeable[alignmentLine]
          },
          inspectorInfo = if (isDebugInspectorInfoEnabled) {
            {
              name = "alignBy"
              value = alignmentLine
            }
          } else {
            NoInspectorInfo
          }
      )
  )
}
