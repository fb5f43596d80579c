/*
 * Three meter sizes; ProgressMeterDefaults holds MEDIUM as the default.
 */
package com.squareup.ui.market.core.components.properties

object ProgressMeter {
  enum class Size { SMALL, MEDIUM, LARGE }
}
