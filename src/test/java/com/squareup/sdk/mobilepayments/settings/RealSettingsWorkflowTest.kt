/*
 * Drives RealSettingsWorkflow through an in-memory card reader set and reads the Market stack it
 * renders, which is a body screen plus any overlay sheets. test starts the workflow in the test's
 * background scope, records each SettingsOutput and runs pending work before the block runs. The
 * devices, sheet and pairing helpers cast the current stack and fail if it holds anything else.
 * Sign-in and consent state are set before test starts the workflow, so they already hold at the
 * first render. The timing of the pairing success sheet is checked in virtual time.
 */
package com.squareup.sdk.mobilepayments.settings

import com.squareup.cardreaders.InMemoryCardreaders
import com.squareup.cardreaders.PendingUpdateStatus.PendingRestart
import com.squareup.container.inversion.MarketStack
import com.squareup.container.marketoverlay.SheetModal
import com.squareup.sdk.mobilepayments.analytics.MobilePaymentsSdkAnalytics
import com.squareup.sdk.mobilepayments.authorization.MobilePaymentsSdkLoggedInStatusProvider
import com.squareup.sdk.mobilepayments.cardreader.ReaderManager
import com.squareup.sdk.mobilepayments.settings.MobileSettingsSdkScreen.DeviceDetailsScreen
import com.squareup.sdk.mobilepayments.settings.MobileSettingsSdkScreen.SettingsScreen.AboutScreen
import com.squareup.sdk.mobilepayments.settings.MobileSettingsSdkScreen.SettingsScreen.DevicesScreen
import com.squareup.sdk.mobilepayments.settings.MobileSettingsSdkSheet.PairingReaderSheet
import com.squareup.sdk.mobilepayments.settings.MobileSettingsSdkSheet.PairingReaderSheet.PairingState
import com.squareup.sdk.mobilepayments.settings.SettingsWorkflowLogEvent.SettingsWorkflowRenderEvent
import com.squareup.ui.market.text.TextValue
import com.squareup.workflow1.renderWorkflowIn
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.Instant
import org.threeten.bp.LocalTime

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class RealSettingsWorkflowTest {
  private val readers = InMemoryCardreaders()
  private val readerManager = ReaderManager(readers)
  private val auth = MobilePaymentsSdkLoggedInStatusProvider()
  private val analytics = MobilePaymentsSdkAnalytics()
  /**
   * Consent requests are enabled, so a consent sheet covers the devices list until
   * viewedConsentRequest is set.
   */
  private val consent = MobilePaymentsSdkStatefulConsentStatus(isConsentRequestEnabled = true)
  /**
   * The version strings and the environment passed here are what the About screen lists.
   */
  private val workflow = RealSettingsWorkflow(
    "6.1.0", auth, readerManager, readers, Environment.SANDBOX, analytics, consent, ConsentRequestModal(consent),
    SecurityComplianceVersionProvider("3.1"),
  )
  private val outputs = mutableListOf<SettingsOutput>()

  private fun test(block: suspend TestScope.(StateFlow<MarketStack<MobileSettingsSdkScreen, *>>) -> Unit) = runTest {
    val stacks = renderWorkflowIn(workflow, backgroundScope, MutableStateFlow(Unit)) { outputs += it }
    runCurrent()
    block(stacks)
  }

  /**
   * Each helper reads the stack's current value, so after runCurrent it reflects the latest
   * render.
   */
  private val StateFlow<MarketStack<MobileSettingsSdkScreen, *>>.devices get() = value.body as DevicesScreen
  /**
   * single() fails unless exactly one overlay is showing.
   */
  private val StateFlow<MarketStack<MobileSettingsSdkScreen, *>>.sheet get() = value.overlays.single() as SheetModal<*>
  private val StateFlow<MarketStack<MobileSettingsSdkScreen, *>>.pairing get() = sheet.sheet as PairingReaderSheet

  @Test fun detailsOfAReaderFallBackToTheListWhenItGoesOrIsForgotten() = test { stacks ->
    val restart = Instant.now().plusSeconds(86_400)
    readers.connect("A")
    readers.connect("B")
    // Only B has a pending update, so the details for A show no update time.
    readers.stageUpdate("B", PendingRestart(restart, restart))
    runCurrent()
    assertEquals(listOf("A", "B"), stacks.devices.devices.map { it.id })
    // No one is signed in during this test, and the pairing controls are hidden.
    assertFalse(stacks.devices.showPairingControls)
    // The consent request shows until it is answered.
    (stacks.sheet.sheet as MobileSettingsSdkSheet.ConsentRequestSheet).onAnswer(false)
    runCurrent()
    // Answering no still marks the request as viewed and closes the sheet.
    assertTrue(consent.viewedConsentRequest && stacks.value.overlays.isEmpty())

    // Index 1 is B, the reader with the staged update.
    stacks.devices.onDeviceClicked(stacks.devices.devices[1])
    runCurrent()
    // The expected time uses the JVM default short time format, which the screen's text must
    // match.
    val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(restart.toEpochMilli()))
    val update = (stacks.value.body as DeviceDetailsScreen).formattedFirmwareUpdateTimeText!!
    assertEquals("Update installs tomorrow at $time", update.evaluate(RuntimeEnvironment.getApplication()).toString())
    // B leaves while its details are showing, so the stack goes back to the list, which now holds
    // only A.
    readers.disconnect("B")
    runCurrent()
    assertEquals(listOf("A"), stacks.devices.devices.map { it.id })

    stacks.devices.onDeviceClicked(stacks.devices.devices[0])
    runCurrent()
    val details = stacks.value.body as DeviceDetailsScreen
    assertNull(details.formattedFirmwareUpdateTimeText)
    // Identify makes the reader manager blink A; forget removes A, and the stack goes back to an
    // empty list.
    details.identifyReader(details.reader)
    details.forgetReader(details.reader)
    runCurrent()
    assertEquals(listOf("A"), readerManager.blinked)
    assertTrue(stacks.devices.devices.isEmpty())
    // Each state is logged once, not on each render.
    val logged = analytics.events.map { (it as SettingsWorkflowRenderEvent).state }
    // zipWithNext pairs each logged state with the next one, so no two neighbours may be equal;
    // more than five entries show that several states were logged.
    assertTrue(logged.size > 5 && logged.zipWithNext().none { (a, b) -> a == b })
  }

  /**
   * run lets sign-in and consent be set before test starts the workflow.
   */
  @Test fun pairingLeftEarlyStopsAndPairingAReadyReaderSucceedsThenClosesAfterTwoSeconds() = run {
    auth.signIn("Main St")
    consent.viewedConsentRequest = true
    test { stacks ->
      assertTrue(stacks.devices.showPairingControls)
      stacks.devices.onPairReader()
      runCurrent()
      // Pairing starts in its default state while no reader is advertising.
      assertEquals(PairingState.START_PAIRING_DEFAULT.ordinal, stacks.pairing.pairingState)
      // Cancelling stops the search: C advertises afterwards but is not paired, and the sheet is
      // gone.
      stacks.pairing.onCancel()
      runCurrent()
      readers.advertise("C")
      runCurrent()
      assertTrue(stacks.value.overlays.isEmpty() && stacks.devices.devices.isEmpty())

      // With C already advertising, pairing reaches success at once and adds C to the list.
      stacks.devices.onPairReader()
      runCurrent()
      assertEquals(PairingState.PAIRING_SUCCESS.ordinal, stacks.pairing.pairingState)
      assertEquals(listOf("C"), stacks.devices.devices.map { it.id })
      // In virtual time the success sheet is still up at 1999 ms and gone at 2000 ms.
      advanceTimeBy(1_999)
      runCurrent()
      assertEquals(PairingState.PAIRING_SUCCESS.ordinal, stacks.pairing.pairingState)
      advanceTimeBy(1)
      runCurrent()
      assertTrue(stacks.value.overlays.isEmpty())
    }
  }

  @Test fun pairingFailsWithTheReadersMessageUntilDismissed() = run {
    consent.viewedConsentRequest = true
    test { stacks ->
      readers.advertise("D", pairingError = "D is paired with another device")
      stacks.devices.onPairReader()
      runCurrent()
      assertEquals(PairingState.PAIRING_FAILED.ordinal, stacks.pairing.pairingState)
      assertEquals("D is paired with another device", stacks.pairing.pairingFailedDescription)
      // Dismissing is what closes the failed sheet, and D is never added.
      stacks.sheet.onDismissRequest()
      runCurrent()
      assertTrue(stacks.value.overlays.isEmpty() && stacks.devices.devices.isEmpty())
    }
  }

  @Test fun aboutListsTheSdkAndItsConsentToggleReachesTheConsentStatus() = run {
    auth.signIn("Main St")
    // 15:00 appears among the About rows as "3:00 PM".
    readers.firmwareUpdateLocalTime = LocalTime.of(15, 0)
    test { stacks ->
      stacks.devices.onViewAboutSettings()
      runCurrent()
      val about = stacks.value.body as AboutScreen
      // The side-text rows in order: the name signed in with, the SDK version, the compliance
      // version, the environment and the update time.
      assertEquals(
        listOf("Main St", "6.1.0", "3.1", "Sandbox", "3:00 PM").map(::TextValue),
        about.rows.filterIsInstance<AboutScreen.SideTextRow>().map { it.value },
      )
      // The consent toggle is the last row, and it starts unchecked because consent has not been
      // granted.
      val toggle = about.rows.last() as AboutScreen.ConsentToggleRow
      assertFalse(toggle.isChecked)
      // Checking the toggle grants consent in the shared status, and the next render shows the row
      // checked.
      toggle.onQuestionCircleRowChecked(true)
      runCurrent()
      assertTrue(consent.isConsentGranted.value)
      val checked = (stacks.value.body as AboutScreen).rows.last() as AboutScreen.ConsentToggleRow
      assertTrue(checked.isChecked)

      // Read more opens the consent details. Cancelling them returns to About, and cancelling
      // About finishes settings with one SettingsFinished output.
      checked.onQuestionCircleRowReadMoreClicked()
      runCurrent()
      (stacks.value.body as MobileSettingsSdkScreen.ConsentDetailsScreen).onCancel()
      runCurrent()
      (stacks.value.body as AboutScreen).onCancel()
      runCurrent()
      assertEquals(listOf(SettingsOutput.SettingsFinished), outputs)
    }
  }
}
