/*
 * Three accordion sizes, each passed to mapAccordionStyle for its style.
 */
package com.squareup.ui.market.core.components.properties

object Accordion {
  enum class Size { SMALL, MEDIUM, LARGE }
}
