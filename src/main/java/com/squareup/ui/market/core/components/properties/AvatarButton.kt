/*
 * Three avatar button sizes, each mapped by mapAvatarButtonStyle.
 */
package com.squareup.ui.market.core.components.properties

object AvatarButton {
  enum class Size { SMALL, MEDIUM, LARGE }
}
