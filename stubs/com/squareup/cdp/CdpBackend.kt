// Stand-in for the CDP backend server: keeps every message it is sent, in order.
package com.squareup.cdp

import com.squareup.cdp.messages.CdpMessage
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn

@SingleIn(AppScope::class)
@Inject
class CdpBackend {
  private val received = mutableListOf<CdpMessage>()

  val messages: List<CdpMessage>
    get() = synchronized(received) { received.toList() }

  fun receive(batch: List<CdpMessage>) {
    synchronized(received) { received += batch }
  }
}
