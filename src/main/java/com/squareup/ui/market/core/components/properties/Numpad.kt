/*
 * Numpad layouts and sizes, paired as the numpad style key.
 */
package com.squareup.ui.market.core.components.properties

object Numpad {
  enum class Layout { Tall, Wide }
  enum class Size { Small, Regular }
}
