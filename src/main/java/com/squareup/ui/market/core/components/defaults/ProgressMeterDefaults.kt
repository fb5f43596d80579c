/*
 * Holds the size progress meters default to: MEDIUM.
 */
package com.squareup.ui.market.core.components.defaults

import com.squareup.ui.market.core.components.properties.ProgressMeter

object ProgressMeterDefaults {
  val size: ProgressMeter.Size = ProgressMeter.Size.MEDIUM
}
