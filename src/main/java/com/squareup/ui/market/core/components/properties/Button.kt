/*
 * Size, rank and variant, which together key a button's style.
 */
package com.squareup.ui.market.core.components.properties

object Button {
  enum class Size { SMALL, MEDIUM, LARGE }
  enum class Rank { PRIMARY, SECONDARY, TERTIARY }
  enum class Variant { NORMAL, DESTRUCTIVE }
}
