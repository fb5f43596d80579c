/*
 * Three choice button sizes, each mapped by mapChoiceButtonStyle.
 */
package com.squareup.ui.market.core.components.properties

object ChoiceButton {
  enum class Size { SMALL, MEDIUM, LARGE }
}
