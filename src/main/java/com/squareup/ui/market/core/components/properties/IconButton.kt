/*
 * Icon button variants; mapSubtleButtonStyle takes one as its input.
 */
package com.squareup.ui.market.core.components.properties

object IconButton {
  enum class Variant { NORMAL, DESTRUCTIVE }
}
