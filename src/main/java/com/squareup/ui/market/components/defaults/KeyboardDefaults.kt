package com.squareup.ui.market.components.defaults

import androidx.compose.foundation.text.KeyboardOptions

object KeyboardDefaults {
  /** The keyboard of a Market text input. */
  fun options(): KeyboardOptions = KeyboardOptions.Default
}
