/*
 * Three icon choice button sizes, mapped by mapIconChoiceButtonStyle.
 */
package com.squareup.ui.market.core.components.properties

object IconChoiceButton {
  enum class Size { SMALL, MEDIUM, LARGE }
}
