/*
 * The one header variant, paired with a divider flag as key.
 */
package com.squareup.ui.market.core.components.properties

object InlineSectionHeader {
  enum class Variant { HEADING_30 }
}
