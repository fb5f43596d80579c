/*
 * Quantity field variants, each passed to mapQuantityInputStyle.
 */
package com.squareup.ui.market.core.components.properties

object QuantityInputField {
  enum class Variant { NORMAL, COMPACT }
}
