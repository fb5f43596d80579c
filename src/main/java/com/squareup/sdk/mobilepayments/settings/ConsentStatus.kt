package com.squareup.sdk.mobilepayments.settings

import com.squareup.container.marketoverlay.MarketOverlay
import com.squareup.container.marketoverlay.SheetModal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's consent to tracking, and whether they have seen the request for it. Where
 * [isConsentRequestEnabled], settings let them change it.
 */
class MobilePaymentsSdkStatefulConsentStatus(val isConsentRequestEnabled: Boolean) {
  var viewedConsentRequest: Boolean = false
  private val consentGranted = MutableStateFlow(false)
  val isConsentGranted: StateFlow<Boolean> = consentGranted.asStateFlow()

  fun updateTrackingConsent(granted: Boolean) {
    consentGranted.value = granted
  }
}

/** Asks for tracking consent, over the device list, until the request has been viewed. */
class ConsentRequestModal(private val consentStatus: MobilePaymentsSdkStatefulConsentStatus) {
  /** A sheet whose answer, or its dismissal, marks the request viewed and then calls [onDismiss]. */
  fun createConsentRequestModal(onDismiss: () -> Unit): MarketOverlay<*> {
    val close = {
      consentStatus.viewedConsentRequest = true
      onDismiss()
    }
    return SheetModal(
      sheet = MobileSettingsSdkSheet.ConsentRequestSheet { granted ->
        consentStatus.updateTrackingConsent(granted)
        close()
      },
      onDismissRequest = close,
    )
  }
}
