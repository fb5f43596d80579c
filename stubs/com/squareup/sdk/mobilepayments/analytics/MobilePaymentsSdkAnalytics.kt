// Stand-in for the SDK's analytics backend (a server): keeps every event it is sent.
package com.squareup.sdk.mobilepayments.analytics

class MobilePaymentsSdkAnalytics {
  /** The events sent, oldest first. */
  val events = mutableListOf<Any>()

  fun logEvent(event: Any) {
    events += event
  }
}
