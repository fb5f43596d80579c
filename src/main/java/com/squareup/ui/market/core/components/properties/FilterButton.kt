/*
 * Three sizes shared by all three filter button style mappings.
 */
package com.squareup.ui.market.core.components.properties

object FilterButton {
  enum class Size { SMALL, MEDIUM, LARGE }
}
