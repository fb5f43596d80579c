/*
 * Two card form layouts, each passed to mapCardFormStyle.
 */
package com.squareup.ui.market.core.components.properties

object CardForm {
  enum class Layout { STACKED, INLINE }
}
