/*
 * Three accessory sizes; mapAccessoryStyle gives each its box, icon and text.
 */
package com.squareup.ui.market.core.components.properties

object Accessory {
  enum class Size { SMALL, MEDIUM, LARGE }
}
