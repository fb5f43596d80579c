/*
 * Badge urgency; the badge style holds a fill for each.
 */
package com.squareup.ui.market.core.components.properties

object Badge {
  enum class Urgency { NORMAL, HIGH }
}
