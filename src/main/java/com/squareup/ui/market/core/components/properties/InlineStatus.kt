/*
 * Four status variants, each passed to mapInlineStatusStyle.
 */
package com.squareup.ui.market.core.components.properties

object InlineStatus {
  enum class Variant { INFO, SUCCESS, WARNING, ERROR }
}
