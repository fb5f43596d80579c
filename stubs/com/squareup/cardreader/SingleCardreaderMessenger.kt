// Stand-in for the card reader messenger (one reader over LCR): a simulated reader that keeps the firmware-update time it is sent and answers status requests from it.
package com.squareup.cardreader

import com.squareup.cardreaders.PendingFwupResponse
import org.threeten.bp.Duration
import org.threeten.bp.LocalTime

class SingleCardreaderMessenger(
  /** The reader's own time of day. */
  private val readerTime: () -> LocalTime,
) {
  /** Whether the reader answers; a disconnected reader drops what it is sent. */
  var connected = true

  /** Seconds a staged (downloaded, not installed) firmware update lets the reader keep running; null if none. */
  var stagedUpdateMaxUptimeSeconds: Long? = null

  /** Each firmware-update time the reader received, in order. */
  val receivedOffsetTimes = mutableListOf<LocalTime?>()

  fun setFwupOffsetTime(time: LocalTime?) {
    if (connected) receivedOffsetTimes += time
  }

  /** A staged update restarts the reader at the last time it was sent, or when its uptime runs out. */
  fun requestPendingFwupStatus(): PendingFwupResponse? {
    if (!connected) return null
    val maxUptime = stagedUpdateMaxUptimeSeconds ?: return PendingFwupResponse(false, 0L, 0L)
    val offset = receivedOffsetTimes.lastOrNull() ?: return PendingFwupResponse(true, maxUptime, maxUptime)
    val untilOffset = Duration.between(readerTime(), offset).seconds.let { if (it <= 0) it + 86_400 else it }
    return PendingFwupResponse(true, maxUptime, minOf(maxUptime, untilOffset))
  }
}
