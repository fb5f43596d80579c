/*
 * Banner kinds, each passed to mapBannerStyle for its style.
 */
package com.squareup.ui.market.core.components.properties

object Banner {
  enum class Type { Info, Warning, Error, Success }
}
