/*
 * Runs PendingUpdateWorkflow as a root workflow over a props flow. It checks the status the
 * workflow outputs and the preferred times it sends to the fake reader. The clock is fixed, the
 * store holds the preferred local time, and the reader fake reports its own local time and its
 * staged-update uptime limit. Each test changes props or the store, then calls settle, which moves
 * virtual time forward a minute so the workflow's workers can react.
 */
package com.squareup.cardreaders

import com.squareup.cardreader.SingleCardreaderMessenger
import com.squareup.cardreaders.FwupState.COMPLETED
import com.squareup.cardreaders.FwupState.IN_PROGRESS
import com.squareup.cardreaders.PendingUpdateStatus.NoPendingUpdate
import com.squareup.cardreaders.PendingUpdateStatus.PendingRestart
import com.squareup.cardreaders.PendingUpdateStatus.Unknown
import com.squareup.cardreaders.PendingUpdateStatus.Unsupported
import com.squareup.util.Clock
import com.squareup.workflow1.renderWorkflowIn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.threeten.bp.Instant
import org.threeten.bp.LocalTime

@OptIn(ExperimentalCoroutinesApi::class)
class PendingUpdateWorkflowTest {
  private val now = Instant.parse("2025-03-01T10:00:00Z")
  private val clock = object : Clock {
    // The clock returns the same value on every call, so each expected deadline is now plus a
    // whole number of seconds.
    override val currentTimeMillis = now.toEpochMilli()
  }
  /**
   * 03:00 is the preferred update time until a test changes it in this store, which is where the
   * workflow reads it.
   */
  private val store = CardreaderStore().apply { firmwareUpdateLocalTime.value = LocalTime.of(3, 0) }

  // The reader's clock reads 01:00:20, so 03:00 is 7180 s away.
  private val reader = SingleCardreaderMessenger { LocalTime.of(1, 0, 20) }
  /**
   * The props start with an update in progress, and the tests expect nothing to be sent during it.
   */
  private val props = MutableStateFlow(PendingUpdateProps(canSendPreferredTime = true, fwupState = IN_PROGRESS))

  /** Runs the root and its workers (in the background scope, which advanceUntilIdle skips) for a virtual minute. */
  private fun TestScope.settle() {
    // advanceTimeBy does not run tasks due exactly at the target time; runCurrent runs those.
    advanceTimeBy(60_000)
    runCurrent()
  }

  /**
   * The returned StateFlow holds the root's rendering, and it is collected in backgroundScope so
   * runTest does not wait on it.
   */
  private fun TestScope.start() = renderWorkflowIn(PendingUpdateWorkflow(reader, clock, store), backgroundScope, props)

  @Test fun sendsPreferredTimeOnceUpdateEndsThenReportsPendingRestart() = runTest {
    // 86389 s is not a whole number of minutes; the expected deadline below rounds it up to 86400
    // s.
    reader.stagedUpdateMaxUptimeSeconds = 86_389L
    val status = start()
    settle()
    // While the update is IN_PROGRESS, the status stays Unknown and no time is sent.
    assertEquals(Unknown, status.value)
    assertEquals(emptyList<LocalTime?>(), reader.receivedOffsetTimes)

    // Only the switch to COMPLETED sends the stored time.
    props.value = props.value.copy(fwupState = COMPLETED)
    settle()

    assertEquals(listOf(LocalTime.of(3, 0)), reader.receivedOffsetTimes)
    // Both deadlines are rounded to whole minutes: 86389 s to 86400 s and 7180 s to 7200 s.
    assertEquals(PendingRestart(now.plusSeconds(86_400), now.plusSeconds(7_200)), status.value)
  }

  @Test fun changedPreferredTimeIsSentAgain() = runTest {
    reader.stagedUpdateMaxUptimeSeconds = 86_400L
    props.value = props.value.copy(fwupState = COMPLETED)
    val status = start()
    settle()

    // The update is already COMPLETED, so changing the store alone sends the new time.
    store.firmwareUpdateLocalTime.value = LocalTime.of(5, 0)
    settle()

    assertEquals(listOf(LocalTime.of(3, 0), LocalTime.of(5, 0)), reader.receivedOffsetTimes)
    // 05:00 is 14380 s after 01:00:20, which rounds to the 14400 s expected here.
    assertEquals(PendingRestart(now.plusSeconds(86_400), now.plusSeconds(14_400)), status.value)

    // A new update starting sends nothing until it ends.
    props.value = props.value.copy(fwupState = IN_PROGRESS)
    settle()
    assertEquals(Unknown, status.value)
    // Still two times sent. Going back to IN_PROGRESS resets the status to Unknown without sending
    // anything.
    assertEquals(2, reader.receivedOffsetTimes.size)
  }

  @Test fun readerWithoutStagedUpdateOrAnswerReportsNoneOrUnknown() = runTest {
    props.value = props.value.copy(fwupState = COMPLETED)
    val status = start()
    settle()
    // With no stagedUpdateMaxUptimeSeconds set on the reader, the status is NoPendingUpdate.
    assertEquals(NoPendingUpdate, status.value)

    // With the reader disconnected, the send triggered by the time change gets no answer, and the
    // status falls back to Unknown.
    reader.connected = false
    store.firmwareUpdateLocalTime.value = LocalTime.of(4, 0)
    settle()
    assertEquals(Unknown, status.value)
  }

  @Test fun readerThatCannotTakeTheTimeIsUnsupported() = runTest {
    // With canSendPreferredTime false, the status is Unsupported even though the update is
    // COMPLETED, and nothing is sent.
    props.value = PendingUpdateProps(canSendPreferredTime = false, fwupState = COMPLETED)
    val status = start()
    settle()

    assertEquals(Unsupported, status.value)
    assertEquals(emptyList<LocalTime?>(), reader.receivedOffsetTimes)
  }
}
