package com.squareup.ui.market.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import com.squareup.ui.market.core.components.properties.Badge
import com.squareup.ui.market.core.theme.styles.MarketBadgeStyle

/** What a badge shows: a dot, or [count] in a pill, in the colour of its [urgency]. */
public data class BadgeValue(val count: Int? = null, val urgency: Badge.Urgency = Badge.Urgency.NORMAL)

/** The traverse key that a badge and the location hints under it share. */
public object MarketBadgeModifierKey

/** Tells the badge above it to centre itself on [offset] of its content's size rather than on its top-end corner. */
public class MarketBadgeLocationHintNode(public var offset: ((Size) -> Offset)?) : Modifier.Node(), TraversableNode {
  override val traverseKey: MarketBadgeModifierKey = MarketBadgeModifierKey
}

/**
 * Draws [value] over this element's top-end corner, or where a [marketBadgeLocation] hint under it
 * says, in [style], its count in [labelTextStyle].
 */
public fun Modifier.marketBadge(value: BadgeValue, style: MarketBadgeStyle, labelTextStyle: TextStyle): Modifier =
  this then MarketBadgeElement(value, style, labelTextStyle, AnnotatedString(value.count?.toString() ?: ""))

/** Places the badge of an element above this one on [offset] of that element's size. */
public fun Modifier.marketBadgeLocation(offset: (Size) -> Offset): Modifier = this then MarketBadgeLocationElement(offset)

private data class MarketBadgeElement(
  val value: BadgeValue,
  val style: MarketBadgeStyle,
  val labelTextStyle: TextStyle,
  val text: AnnotatedString,
) : ModifierNodeElement<MarketBadgeNode>() {
  override fun create() = MarketBadgeNode(value, style, labelTextStyle, text)

  override fun update(node: MarketBadgeNode) {
    node.badgeValue = value
    node.style = style
    node.labelTextStyle = labelTextStyle
    node.badgeText = text
    node.invalidateDraw()
  }
}

private data class MarketBadgeLocationElement(val offset: (Size) -> Offset) :
  ModifierNodeElement<MarketBadgeLocationHintNode>() {
  override fun create() = MarketBadgeLocationHintNode(offset)

  override fun update(node: MarketBadgeLocationHintNode) {
    node.offset = offset
  }
}
