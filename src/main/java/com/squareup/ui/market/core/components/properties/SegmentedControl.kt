/*
 * Three segmented control sizes, each mapped by mapSegmentedControlStyle.
 */
package com.squareup.ui.market.core.components.properties

object SegmentedControl {
  enum class Size { SMALL, MEDIUM, LARGE }
}
