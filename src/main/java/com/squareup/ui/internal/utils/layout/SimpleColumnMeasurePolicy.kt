/*
 * Lays out children in a column: [SimpleRowColumnWeightModifier] writes each child's weight, fill
 * and alignment into a [SimpleRowColumnParentData], and [SimpleColumnMeasurePolicy] reads that
 * data back from each measurable. Unweighted children are measured first, then weighted ones share
 * the height left, and each is placed across by its alignment line or alignment.
 */
package com.squareup.ui.internal.utils.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measured
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.platform.InspectorValueInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import kotlin.math.max
import kotlin.math.roundToInt

/** What a child of a [SimpleColumn] asks of its parent through its modifiers. */
internal class SimpleRowColumnParentData(
  var weight: Float = 0f,
  var allowWrapContentHeight: Boolean = false,
  var fillMaxConstraint: Boolean = false,
  var alignment: Alignment.Horizontal? = null,
  var alignmentLineBlock: ((Measured) -> Int)? = null,
)

/** Sets the given parts of a child's [SimpleRowColumnParentData], keeping the others. */
internal class SimpleRowColumnWeightModifier(
  private val weight: Float? = null,
  private val allowWrapContentHeight: Boolean? = null,
  private val fillMaxConstraint: Boolean? = null,
  private val alignment: Alignment.Horizontal? = null,
  private val alignmentLineBlock: ((Measured) -> Int)? = null,
  inspectorInfo: InspectorInfo.() -> Unit,
) : ParentDataModifier, InspectorValueInfo(inspectorInfo) {
  /**
   * Fields this modifier leaves null keep what other modifiers on the child already set, so weight
   * and align on one child combine; with no data yet, a default object is started.
   */
  override fun Density.modifyParentData(parentData: Any?): Any =
    ((parentData as? SimpleRowColumnParentData) ?: SimpleRowColumnParentData()).also {
      weight?.let { weight -> it.weight = weight }
      allowWrapContentHeight?.let { allow -> it.allowWrapContentHeight = allow }
      fillMaxConstraint?.let { fill -> it.fillMaxConstraint = fill }
      alignment?.let { alignment -> it.alignment = alignment }
      alignmentLineBlock?.let { block -> it.alignmentLineBlock = block }
    }
}

/**
 * Measures children top to bottom: unweighted ones first at their own height, then weighted ones
 * in shares of the height left; places them by [verticalArrangement], and across by their own
 * alignment, their alignment line, or [horizontalAlignment].
 */
internal class SimpleColumnMeasurePolicy(
  private val horizontalAlignment: Alignment.Horizontal,
  private val verticalArrangement: Arrangement.Vertical,
) : MeasurePolicy {
  override fun MeasureScope.measure(
    measurables: List<Measurable>,
    constraints: Constraints
  ): MeasureResult {
    // Null for a child with none of these modifiers; such a child counts as unweighted.
    val data = measurables.map { it.parentData as? SimpleRowColumnParentData }
    val placeables = arrayOfNulls<Placeable>(measurables.size)
    // Gaps between children are reserved up front: 8 px spacing with 3 children reserves 16 px,
    // and an empty column reserves 0.
    val spacing = verticalArrangement.spacing.roundToPx() * (measurables.size - 1).coerceAtLeast(0)
    var used = spacing
    var totalWeight = 0f
    measurables.forEachIndexed { i, measurable ->
      val weight = data[i]?.weight ?: 0f
      if (weight > 0f) {
        totalWeight += weight
      } else {
        // Each unweighted child may take only the height its predecessors left, never less than 0.
        val maxHeight = if (constraints.hasBoundedHeight) {
          (constraints.maxHeight - used).coerceAtLeast(0)
        } else {
          Constraints.Infinity
        }
        placeables[i] = measurable.measure(Constraints(maxWidth = constraints.maxWidth, maxHeight = maxHeight))
        used += placeables[i]!!.height
      }
    }
    if (totalWeight > 0f) {
      // Weighted children fill up to the maximum height when it is bounded, otherwise only up to
      // the minimum height.
      val target = if (constraints.hasBoundedHeight) constraints.maxHeight else constraints.minHeight
      var remaining = (target - used).coerceAtLeast(0)
      var weightLeft = totalWeight
      measurables.forEachIndexed { i, measurable ->
        val childData = data[i]
        if (childData == null || childData.weight <= 0f) return@forEachIndexed
        // Shares come from the running remainder so rounding loses no pixels: 200 px left with
        // weights 1 and 2 gives round(200·1/3) = 67, then round(133·2/2) = 133, summing to 200.
        val share = (remaining * childData.weight / weightLeft).roundToInt()
        remaining -= share
        weightLeft -= childData.weight
        // Only an unbounded column lets an allowWrapContentHeight child pick its own height;
        // otherwise the share caps it, and fillMaxConstraint makes the share its floor too.
        val childConstraints = if (!constraints.hasBoundedHeight && childData.allowWrapContentHeight) {
          Constraints(maxWidth = constraints.maxWidth)
        } else {
          Constraints(
            maxWidth = constraints.maxWidth,
            minHeight = if (childData.fillMaxConstraint) share else 0,
            maxHeight = share,
          )
        }
        placeables[i] = measurable.measure(childConstraints)
        used += placeables[i]!!.height
      }
    }

    val children = placeables.map { it!! }
    val lines = children.mapIndexed { i, placeable -> data[i]?.alignmentLineBlock?.invoke(placeable) }
    val lineX = lines.maxOfOrNull { it ?: 0 } ?: 0
    val contentWidth = children.indices.maxOfOrNull { i ->
      lines[i]?.let { lineX - it + children[i].width } ?: children[i].width
    } ?: 0
    val width = max(contentWidth, constraints.minWidth).coerceAtMost(constraints.maxWidth)
    // The height includes the gaps counted in used, clamped into the constraints.
    val height = used.coerceIn(constraints.minHeight, constraints.maxHeight)
    val ys = IntArray(children.size)
    // The arrangement writes each child's top into ys within the final height.
    with(verticalArrangement) { arrange(height, IntArray(children.size) { children[it].height }, ys) }
    return layout(width, height) {
      children.forEachIndexed { i, placeable ->
        val x = lines[i]?.let { lineX - it }
          ?: (data[i]?.alignment ?: horizontalAlignment).align(placeable.width, width, layoutDirection)
        placeable.place(x, ys[i])
      }
    }
  }
}
