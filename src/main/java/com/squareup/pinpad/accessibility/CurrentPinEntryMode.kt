package com.squareup.pinpad.accessibility

/** How the buyer enters a PIN: on the standard pad, or in the accessible secure-touch mode. */
class CurrentPinEntryMode {
  var isSecureTouch: Boolean = false

  fun reset() {
    isSecureTouch = false
  }
}
