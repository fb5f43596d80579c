/*
 * Draws a badge over the content of the node it modifies. Each pass draws the content, measures
 * the optional text, sizes a circle or pill, centers it on an anchor, and paints the border,
 * background and text. The anchor is the right edge plus an offset, or a descendant hint's offset
 * when one is found. The text measurer exists only between onAttach and onDetach, so drawing text
 * requires an attached node.
 */
package com.squareup.ui.market.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.TraversableNode.Companion.TraverseDescendantsAction
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.traverseDescendants
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import com.squareup.ui.market.core.theme.styles.MarketBadgeStyle
import com.squareup.ui.market.dimension.roundToComposePx
import com.squareup.ui.market.graphics.toComposeColor

/**
 * Draws a badge on top of the content.
 *
 * The badge is positioned at the top-end corner of the content. If a
 * [MarketBadgeLocationHintNode] is found among the descendants, its offset is used as the
 * anchor point and the badge is positioned at that location instead.
 */
internal class MarketBadgeNode(
  badgeValue: BadgeValue,
  style: MarketBadgeStyle,
  labelTextStyle: TextStyle,
  badgeText: AnnotatedString
) : Modifier.Node(),
  DrawModifierNode,
  CompositionLocalConsumerModifierNode,
  TraversableNode {
  /**
   * Draw reads these on every pass, but nothing in this class requests a redraw when they are
   * reassigned.
   */
  var badgeValue: BadgeValue = badgeValue
  var style: MarketBadgeStyle = style
  var labelTextStyle: TextStyle = labelTextStyle
  var badgeText: AnnotatedString = badgeText

  /**
   * Built from the current composition locals when the node attaches and cleared when it detaches;
   * draw fails with an error if text is present while this is null.
   */
  private var textMeasurer: TextMeasurer? = null

  override fun onAttach() {
    textMeasurer = TextMeasurer(
      defaultFontFamilyResolver = currentValueOf(LocalFontFamilyResolver),
      defaultDensity = currentValueOf(LocalDensity),
      defaultLayoutDirection = currentValueOf(LocalLayoutDirection)
    )
  }

  override fun onDetach() {
    textMeasurer = null
  }

  /**
   * traverseDescendants visits only nodes with an equal key, so a location hint node must use this
   * same key to be found.
   */
  override val traverseKey: MarketBadgeModifierKey = MarketBadgeModifierKey

  override fun onMeasureResultChanged() {
    super<DrawModifierNode>.onMeasureResultChanged()
  }

  override fun ContentDrawScope.draw() {
    drawContent()

    val resources = currentValueOf(LocalContext).resources
    val hasText = badgeText.text.isNotEmpty()

    val topEndOffsetPx = roundToComposePx(
      if (hasText) style.withTextTopEndOffset else style.noTextTopEndOffset,
      this,
      resources
    )
    val badgeBorderWidthPx = roundToComposePx(style.borderWidth, this, resources)
    // Text of zero or one character gets no horizontal padding, so together with the max-dimension
    // rule in textBadgeLayout the badge stays circular. For example, "5" measured 8×16 gives a
    // 16×16 inner area.
    val badgeInternalSpacingPx = if (badgeText.text.length <= 1) {
      0f
    } else {
      roundToComposePx(style.horizontalPadding, this, resources)
    }
    val noTextBadgeSizePx = roundToComposePx(style.noTextBadgeSize, this, resources)

    val textLayoutResult = if (hasText) {
      val measurer = textMeasurer ?: error("Draw called while unattached")
      measurer.measure(
        text = badgeText,
        style = labelTextStyle,
        constraints = Constraints(),
        layoutDirection = layoutDirection,
        density = this
      )
    } else {
      null
    }

    val measuredTextWidth = textLayoutResult?.size?.width?.toFloat() ?: 0f
    val measuredTextHeight = textLayoutResult?.size?.height?.toFloat() ?: 0f

    val badgeLayout = if (hasText) {
      textBadgeLayout(
        textWidth = measuredTextWidth,
        textHeight = measuredTextHeight,
        borderWidthPx = badgeBorderWidthPx,
        badgeInternalSpacing = badgeInternalSpacingPx
      )
    } else {
      noTextBadgeLayout(
        noTextBadgeSize = noTextBadgeSizePx,
        borderWidthPx = badgeBorderWidthPx
      )
    }

    // The descendant search runs on every draw, so a hint added or moved later is picked up on the
    // next pass.
    val badgeTopLeft = calculateBadgeTopLeft(
      size = size,
      offsetPx = topEndOffsetPx,
      outerWidth = badgeLayout.outerWidth,
      outerHeight = badgeLayout.outerHeight
    )

    // Draw border (outer circle/rectangle)
    drawRoundRect(
      color = style.borderColor.toComposeColor(),
      topLeft = badgeTopLeft,
      size = Size(badgeLayout.outerWidth, badgeLayout.outerHeight),
      cornerRadius = CornerRadius(
        x = badgeLayout.outerHeight / 2f,
        y = badgeLayout.outerHeight / 2f
      )
    )

    // Draw background (inner circle/rectangle)
    val innerX = badgeTopLeft.x + badgeBorderWidthPx
    val innerY = badgeTopLeft.y + badgeBorderWidthPx
    // The background is inset by the border width on every side, because the layout adds twice the
    // border to the outer size. The border color therefore shows as a ring of that thickness, and
    // half the height as corner radius gives round ends.
    drawRoundRect(
      color = style.backgroundColorFor(badgeValue.urgency).toComposeColor(),
      topLeft = Offset(innerX, innerY),
      size = Size(badgeLayout.innerWidth, badgeLayout.innerHeight),
      cornerRadius = CornerRadius(
        x = badgeLayout.innerHeight / 2f,
        y = badgeLayout.innerHeight / 2f
      )
    )

    if (textLayoutResult != null) {
      // Centers the text in the inner area; when the text is narrower than it is tall, the extra
      // width splits evenly on both sides.
      val textX = innerX + (badgeLayout.innerWidth - measuredTextWidth) / 2f
      val textY = innerY + (badgeLayout.innerHeight - measuredTextHeight) / 2f
      // Save and restore keep the translation from affecting any later drawing on this canvas.
      drawContext.canvas.apply {
        save()
        translate(textX, textY)
        textLayoutResult.multiParagraph.paint(this)
        restore()
      }
    }
  }

  /**
   * The outer size includes the border on both sides; the inner size is the background area.
   */
  private data class BadgeLayout(
    val outerWidth: Float,
    val outerHeight: Float,
    val innerWidth: Float,
    val innerHeight: Float
  )

  /**
   * Returns the first hint found in descendant order, or null when there is none.
   */
  private fun findLocationHintNode(): MarketBadgeLocationHintNode? {
    // The first match is kept and the search stops there.
    var locationHintNode: MarketBadgeLocationHintNode? = null
    traverseDescendants(MarketBadgeModifierKey) { node ->
      if (node is MarketBadgeLocationHintNode) {
        locationHintNode = node
        TraverseDescendantsAction.CancelTraversal
      } else {
        TraverseDescendantsAction.ContinueTraversal
      }
    }
    return locationHintNode
  }

  private fun calculateBadgeTopLeft(
    size: Size,
    offsetPx: Float,
    outerWidth: Float,
    outerHeight: Float
  ): Offset {
    val hintNode = findLocationHintNode()
    val hintOffset = hintNode?.offset?.invoke(size)
    val anchor = if (hintOffset != null) {
      // The badge center lands on the hint offset shifted by the style offset on both axes; hint
      // (40, 0) with offset 2 gives anchor (42, 2).
      hintOffset + Offset(offsetPx, offsetPx)
    } else {
      // With no hint, the anchor is the right edge plus the offset. Size 100×50, offset 4 and
      // outer size 20×20 give anchor (104, 4) and top-left (94, -6).
      Offset(size.width + offsetPx, offsetPx)
    }
    return Offset(
      x = anchor.x - outerWidth / 2f,
      y = anchor.y - outerHeight / 2f
    )
  }

  private fun textBadgeLayout(
    textWidth: Float,
    textHeight: Float,
    borderWidthPx: Float,
    badgeInternalSpacing: Float
  ): BadgeLayout {
    // Taking the larger dimension keeps short text from producing a badge narrower than it is
    // tall. Text 30×16 with spacing 6 and border 2 gives inner 42×16 and outer 46×20.
    val maxTextDimension = maxOf(textWidth, textHeight)
    val innerW = maxTextDimension + 2 * badgeInternalSpacing
    val innerH = textHeight
    return BadgeLayout(
      outerWidth = innerW + 2 * borderWidthPx,
      outerHeight = innerH + 2 * borderWidthPx,
      innerWidth = innerW,
      innerHeight = innerH
    )
  }

  private fun noTextBadgeLayout(
    noTextBadgeSize: Float,
    borderWidthPx: Float
  ): BadgeLayout {
    // Clamped so a border wider than half the size yields an empty background instead of a
    // negative size; size 8 with border 2 gives inner 4.
    val innerSize = (noTextBadgeSize - 2 * borderWidthPx).coerceAtLeast(0f)
    return BadgeLayout(
      outerWidth = noTextBadgeSize,
      outerHeight = noTextBadgeSize,
      innerWidth = innerSize,
      innerHeight = innerSize
    )
  }
}
