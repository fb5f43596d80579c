package com.squareup.cardreaders

import com.squareup.cardreader.SingleCardreaderMessenger
import com.squareup.workflow1.Worker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import org.threeten.bp.Instant
import org.threeten.bp.LocalTime

/** Where a reader's firmware update stands. */
enum class FwupState { IN_PROGRESS, COMPLETED, FAILED }

/** An update that has finished, either way, lets the reader take a preferred time. */
fun isTerminal(fwupState: FwupState): Boolean = fwupState != FwupState.IN_PROGRESS

data class PendingUpdateProps(val canSendPreferredTime: Boolean, val fwupState: FwupState)

sealed class PendingUpdateState {
  object Idle : PendingUpdateState()
  data class SendingPreferredTime(val preferredTime: LocalTime?) : PendingUpdateState()
  object QueryingPendingStatus : PendingUpdateState()
  data class Completed(val status: PendingUpdateStatus) : PendingUpdateState()
}

sealed class PendingUpdateStatus {
  object Unknown : PendingUpdateStatus()
  object Unsupported : PendingUpdateStatus()
  object Querying : PendingUpdateStatus()
  object NoPendingUpdate : PendingUpdateStatus()

  /** A staged update that installs on the next restart, forced at [forcedResetDeadline] at the latest. */
  data class PendingRestart(val maxUptimeDeadline: Instant, val forcedResetDeadline: Instant) : PendingUpdateStatus()
}

/** The reader's answer about a staged firmware update, with both counts in seconds from now. */
data class PendingFwupResponse(
  val pendingFwup: Boolean,
  val maxUptimeRemainingSeconds: Long,
  val forcedResetRemainingSeconds: Long,
)

/** Holds the merchant's reader settings, such as the preferred time of day for firmware updates. */
class CardreaderStore {
  val firmwareUpdateLocalTime = MutableStateFlow<LocalTime?>(null)
}

/** Sends the preferred firmware-update time to the reader and emits once it was sent. */
class SetFwupOffsetTimeWorker(
  private val messenger: SingleCardreaderMessenger,
  private val time: LocalTime?,
) : Worker<Unit> {
  override fun run() = flow { emit(messenger.setFwupOffsetTime(time)) }

  override fun doesSameWorkAs(otherWorker: Worker<*>) =
    otherWorker is SetFwupOffsetTimeWorker && otherWorker.time == time
}

/** Asks the reader about a staged update; emits null when the reader does not answer. */
class RequestPendingFwupStatusWorker(
  private val messenger: SingleCardreaderMessenger,
) : Worker<PendingFwupResponse?> {
  override fun run() = flow { emit(messenger.requestPendingFwupStatus()) }
}
