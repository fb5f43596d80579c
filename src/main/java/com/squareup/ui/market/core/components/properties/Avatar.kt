/*
 * Avatar sizes and content variants, together keying AvatarStyleInputs.
 */
package com.squareup.ui.market.core.components.properties

object Avatar {
  enum class Size { SMALL, MEDIUM, LARGE }
  enum class Variant { INITIALS, IMAGE, ICON }
}
