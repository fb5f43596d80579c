package com.squareup.cardreaders

import com.squareup.cardreader.SingleCardreaderMessenger
import com.squareup.cardreaders.PendingUpdateState.Completed
import com.squareup.cardreaders.PendingUpdateState.Idle
import com.squareup.cardreaders.PendingUpdateState.QueryingPendingStatus
import com.squareup.cardreaders.PendingUpdateState.SendingPreferredTime
import com.squareup.cardreaders.PendingUpdateStatus.NoPendingUpdate
import com.squareup.cardreaders.PendingUpdateStatus.PendingRestart
import com.squareup.cardreaders.PendingUpdateStatus.Querying
import com.squareup.cardreaders.PendingUpdateStatus.Unknown
import com.squareup.cardreaders.PendingUpdateStatus.Unsupported
import com.squareup.util.Clock
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.action
import com.squareup.workflow1.asWorker
import com.squareup.workflow1.runningWorker
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import kotlinx.coroutines.flow.drop
import org.threeten.bp.Instant

class PendingUpdateWorkflow @AssistedInject constructor(
  @Assisted private val readerMessenger: SingleCardreaderMessenger,
  private val clock: Clock,
  private val cardreaderStore: CardreaderStore
) :
  StatefulWorkflow<PendingUpdateProps, PendingUpdateState, Unit, PendingUpdateStatus>() {
  @AssistedFactory
  interface Factory {
    fun create(readerMessenger: SingleCardreaderMessenger): PendingUpdateWorkflow
  }

  override fun initialState(
    props: PendingUpdateProps,
    snapshot: Snapshot?
  ): PendingUpdateState {
    return resolveIdleState(props)
  }

  override fun onPropsChanged(
    old: PendingUpdateProps,
    new: PendingUpdateProps,
    state: PendingUpdateState
  ): PendingUpdateState {
    // Only check for sending the preferred time if we are not in the middle of checking the
    // fwup status.
    return when {
      // If the props have changed while we are idle then we need to check if we need to send the
      // preferred time to the reader.
      state == Idle -> resolveIdleState(new)
      // Previously completed, but a new fwup offset has started.
      state is Completed && !isTerminal(new.fwupState) -> Idle
      else -> state
    }
  }

  private fun resolveIdleState(props: PendingUpdateProps): PendingUpdateState {
    return when {
      // If the props have changed while we are idle then we need to check if we need to send the
      // preferred time to the reader.
      props.canSendPreferredTime && isTerminal(props.fwupState) -> {
        SendingPreferredTime(cardreaderStore.firmwareUpdateLocalTime.value)
      }
      else -> Idle
    }
  }

  override fun render(
    renderProps: PendingUpdateProps,
    renderState: PendingUpdateState,
    context: RenderContext
  ): PendingUpdateStatus {
    return when (renderState) {
      // Idle with canSendPreferredTime means the fwup state is not yet terminal, so the status is
      // Unknown until a later update.
      Idle -> when {
        // If we are not on a terminal offset state, we can't send the preferred time or get the
        // pending update. There will be a new fwup offset state coming in later. Return Unknown for
        // now.
        renderProps.canSendPreferredTime -> Unknown
        else -> Unsupported
      }

      is SendingPreferredTime -> {
        context.runningWorker(
          SetFwupOffsetTimeWorker(readerMessenger, renderState.preferredTime)
        ) {
          // safeAction ignores the result if props have already moved the state away from
          // SendingPreferredTime.
          safeAction<SendingPreferredTime>("preferred-time-sent") { _ ->
            state = QueryingPendingStatus
          }
        }
        Querying
      }

      QueryingPendingStatus -> {
        context.runningWorker(RequestPendingFwupStatusWorker(readerMessenger)) {
          safeAction<QueryingPendingStatus>("pending-update-response") { _ ->
            state = Completed(mapPendingFwupResponse(it))
          }
        }
        Querying
      }

      is Completed -> {
        // Keep watching the preferred time in case it changed later.
        if (renderProps.canSendPreferredTime) {
          context.runningWorker(
            cardreaderStore.firmwareUpdateLocalTime.drop(1).asWorker(),
            key = "fwup-preferred-time-watch"
          ) {
            action("preferred-time-changed") {
              state = SendingPreferredTime(it)
            }
          }
        }
        renderState.status
      }
    }
  }

  private fun mapPendingFwupResponse(
    response: PendingFwupResponse?
  ): PendingUpdateStatus {
    // The reader's relative seconds become absolute instants measured from the moment the response
    // is handled.
    val nowTime = Instant.ofEpochMilli(clock.currentTimeMillis)
    return when {
      // Both counts must be positive. A pending response with either count at zero falls through
      // to NoPendingUpdate.
      response != null && response.pendingFwup &&
        response.maxUptimeRemainingSeconds > 0L && response.forcedResetRemainingSeconds > 0L -> {
        // Round to the nearest minute for both uptime and reset time remaining.
        val uptimeRemainingSeconds = roundToNearestMinute(response.maxUptimeRemainingSeconds)
        // Example: 89 seconds rounds to 60 and 90 seconds rounds to 120, so each deadline is a
        // whole number of minutes from now.
        val forcedResetRemainingSeconds = roundToNearestMinute(response.forcedResetRemainingSeconds)
        PendingRestart(
          nowTime.plusSeconds(uptimeRemainingSeconds),
          nowTime.plusSeconds(forcedResetRemainingSeconds)
        )
      }
      // A reader that answered is reported as NoPendingUpdate. Only a null response gives Unknown.
      response != null -> NoPendingUpdate
      else -> Unknown
    }
  }

  // Rounds to the nearest minute by adding 30 seconds before truncating.
  private fun roundToNearestMinute(seconds: Long) = (seconds + 30) / 60 * 60

  /**
   * Nothing is persisted, so a restored workflow recomputes its state from props in initialState.
   */
  override fun snapshotState(state: PendingUpdateState) = null
}
