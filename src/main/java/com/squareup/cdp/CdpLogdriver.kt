package com.squareup.cdp

import com.squareup.cdp.messages.CdpMessage
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn

/** Sends messages to the customer data platform (CDP) backend. */
@SingleIn(AppScope::class)
@Inject
class CdpLogdriver(private val backend: CdpBackend) {
  suspend fun sendMessages(messages: List<CdpMessage>) {
    backend.receive(messages)
  }
}
