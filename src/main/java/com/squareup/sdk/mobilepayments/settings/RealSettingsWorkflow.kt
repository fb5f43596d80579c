/*
 * Drives the SDK settings UI as a workflow state machine in which each SettingsState subclass maps
 * to one screen: the devices list, about, device details, pairing in progress, pairing result and
 * consent details. Event handlers move between states or emit SettingsFinished. Every render also
 * registers three keyed side tasks: render-state analytics, a card reader listener and a tracking
 * consent listener, and the two listeners rewrite the current state whatever screen is showing.
 * Pairing runs as a worker around ReaderManager's callback, its result moves to
 * ReaderPairingResult, and a two-second timer then returns to the devices list. State is never
 * snapshotted, so every start begins on the devices list with no devices until the reader listener
 * fills them in.
 */
package com.squareup.sdk.mobilepayments.settings

import com.squareup.cardreaders.Cardreaders
import com.squareup.container.inversion.MarketStack
import com.squareup.container.marketoverlay.MarketOverlay
import com.squareup.container.marketoverlay.SheetModal
import com.squareup.coroutines.util.asFlow
import com.squareup.sdk.mobilepayments.analytics.MobilePaymentsSdkAnalytics
import com.squareup.sdk.mobilepayments.authorization.MobilePaymentsSdkLoggedInStatusProvider
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.sdk.mobilepayments.cardreader.PairingErrorCode
import com.squareup.sdk.mobilepayments.cardreader.ReaderInfo
import com.squareup.sdk.mobilepayments.cardreader.ReaderInfo.FirmwareUpdateStatus
import com.squareup.sdk.mobilepayments.cardreader.ReaderManager
import com.squareup.sdk.mobilepayments.core.Callback
import com.squareup.sdk.mobilepayments.core.Result
import com.squareup.sdk.mobilepayments.core.Result.Failure
import com.squareup.sdk.mobilepayments.core.Result.Success
import com.squareup.sdk.mobilepayments.core.toReaderInfo
import com.squareup.sdk.mobilepayments.settings.MobileSettingsSdkSheet.PairingReaderSheet
import com.squareup.sdk.mobilepayments.settings.RealSettingsWorkflow.SettingsState.ReaderPairingResult
import com.squareup.sdk.mobilepayments.settings.RealSettingsWorkflow.SettingsState.ShowAbout
import com.squareup.sdk.mobilepayments.settings.RealSettingsWorkflow.SettingsState.ShowConsentDetails
import com.squareup.sdk.mobilepayments.settings.RealSettingsWorkflow.SettingsState.ShowDeviceDetails
import com.squareup.sdk.mobilepayments.settings.RealSettingsWorkflow.SettingsState.ShowDevices
import com.squareup.sdk.mobilepayments.settings.RealSettingsWorkflow.SettingsState.StartPairing
import com.squareup.sdk.mobilepayments.settings.SettingsOutput.SettingsFinished
import com.squareup.sdk.mobilepayments.settings.SettingsWorkflowLogEvent.SettingsWorkflowRenderEvent
import com.squareup.textdata.TextData
import com.squareup.textdata.TextData.FixedText
import com.squareup.textdata.TextData.PhraseModel
import com.squareup.ui.market.text.TextValue
import com.squareup.util.ProductVersionName
import com.squareup.util.capitalize
import com.squareup.util.replaceSpecialSpaceWithSimpleSpace
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.Worker
import com.squareup.workflow1.action
import com.squareup.workflow1.asWorker
import com.squareup.workflow1.runningWorker

import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.ContributesBinding
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import dev.zacsweers.metro.binding

import java.text.DateFormat
import java.util.Calendar

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.drop

import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

/**
 * One instance per app scope, bound as SettingsWorkflow; props are Unit and each rendering is a
 * MarketStack of one base screen plus a list of overlays.
 */
@SingleIn(AppScope::class)
@ContributesBinding(AppScope::class, binding<SettingsWorkflow>())
internal class RealSettingsWorkflow @Inject constructor(
  @ProductVersionName private val productVersionName: String,
  private val authHolder: MobilePaymentsSdkLoggedInStatusProvider,
  private val readerManager: ReaderManager,
  private val cardreaders: Cardreaders,
  private val environment: Environment,
  private val analytics: MobilePaymentsSdkAnalytics,
  private val consentStatus: MobilePaymentsSdkStatefulConsentStatus,
  private val consentRequestModal: ConsentRequestModal,
  private val securityComplianceVersionProvider: SecurityComplianceVersionProvider,
) : StatefulWorkflow<Unit, RealSettingsWorkflow.SettingsState, SettingsOutput, MarketStack<MobileSettingsSdkScreen, *>>(),
  SettingsWorkflow {

  /**
   * Starts with an empty device list; the consent request modal shows only while the consent
   * request has not been viewed.
   */
  override fun initialState(
    props: Unit,
    snapshot: Snapshot?,
  ): SettingsState = ShowDevices(devices = emptyList(), shouldShowConsentRequestModal = !consentStatus.viewedConsentRequest)

  override fun render(
    renderProps: Unit,
    renderState: SettingsState,
    context: RenderContext,
  ): MarketStack<MobileSettingsSdkScreen, *> {
    // Runs once per distinct state value, because the side effect key includes the state's hash;
    // re-rendering an equal state logs nothing new.
    logState(context, renderState)
    // These listeners are registered on every render under fixed keys, so one instance of each
    // keeps running across renders and their updates reach any state.
    context.listenForDeviceUpdates()
    context.listenForTrackingConsentUpdates()
    return when (renderState) {
      is ShowDevices -> {
        // Pairing controls appear only when the last logged-in status is LoggedIn; a logged-out
        // user still sees the devices but cannot start pairing.
        val content = MobileSettingsSdkScreen.SettingsScreen.DevicesScreen(
          onCancel = context.eventHandler("on-cancel-show-devices") {
            setOutput(SettingsFinished)
          },
          devices = renderState.devices,
          onViewAboutSettings = context.eventHandler("on-about-selected") {
            // Takes the consent flag's current value; later changes arrive through
            // listenForTrackingConsentUpdates, which copies them into ShowAbout.
            state = ShowAbout(state.devices, consentStatus.isConsentGranted.value)
          },
          onDeviceClicked = context.eventHandler("on-device-click") { device: ReaderInfo ->
            state = ShowDeviceDetails(state.devices, device.id)
          },
          onPairReader = context.eventHandler("on-pair-reader") {
            state = StartPairing(state.devices)
          },
          showPairingControls = authHolder.lastLoggedInStatus() is MobilePaymentsSdkLoggedInStatusProvider.LoggedInStatus.LoggedIn,
        )
        // Empty unless shouldShowConsentRequestModal is set, so the devices screen normally has no
        // overlay.
        val modals = consentRequestModalDialog(context, renderState)
        MarketStack(
          content,
          modals,
        )
      }
      is ShowAbout -> {
        // listOfNotNull drops the consent toggle row when consent requests are disabled, since
        // takeIf then yields null. The toggle handler only calls updateTrackingConsent and leaves
        // state alone; the checked value reaches this screen when the consent listener copies the
        // new flow value into ShowAbout.
        val rows = listOfNotNull(
          MobileSettingsSdkScreen.SettingsScreen.AboutScreen.SideTextRow(
            primary = TextValue(R.string.mpsdk_location),
            value = TextValue(getLocation()),
          ),
          MobileSettingsSdkScreen.SettingsScreen.AboutScreen.SideTextRow(
            primary = TextValue(R.string.mpsdk_sdk_version),
            value = TextValue(productVersionName),
          ),
          MobileSettingsSdkScreen.SettingsScreen.AboutScreen.SideTextRow(
            primary = TextValue(R.string.mpsdk_sdk_security_compliance_version),
            value = TextValue(securityComplianceVersionProvider.securityComplianceVersion),
          ),
          MobileSettingsSdkScreen.SettingsScreen.AboutScreen.SideTextRow(
            primary = TextValue(R.string.mpsdk_environment),
            value = TextValue(environment.name.lowercase().capitalize()),
          ),
          MobileSettingsSdkScreen.SettingsScreen.AboutScreen.SideTextRow(
            primary = TextValue(R.string.mpsdk_firmware_update_time_primary_text),
            secondary = TextValue(R.string.mpsdk_firmware_update_time_secondary_text),
            value = formatPreferredFirmwareUpdateTime(),
          ),
          MobileSettingsSdkScreen.SettingsScreen.AboutScreen.ConsentToggleRow(
            primary = TextValue(R.string.mpsdk_consent),
            isChecked = renderState.isConsentGranted,
            onQuestionCircleRowChecked = context.eventHandler("onConsentRowChecked") { checked: Boolean ->
              consentStatus.updateTrackingConsent(checked)
            },
            onQuestionCircleRowReadMoreClicked = context.eventHandler("onConsentRowReadMoreClicked") {
              state = ShowConsentDetails(state.devices)
            }
          ).takeIf { consentStatus.isConsentRequestEnabled }
        )
        MarketStack(
          MobileSettingsSdkScreen.SettingsScreen.AboutScreen(
            onCancel = context.eventHandler("on-cancel-about") {
              setOutput(SettingsFinished)
            },
            onViewDevices = context.eventHandler("on-devices-selected") {
              // Each return to ShowDevices recomputes the modal flag from consentStatus, so the
              // consent modal shows again if the request is still not marked viewed.
              state = ShowDevices(state.devices, !consentStatus.viewedConsentRequest)
            },
            rows = rows
          ),
          emptyList(),
        )
      }
      is ShowDeviceDetails -> {
        // Requires selectedDeviceId to be in devices, because first throws otherwise; the reader
        // listener keeps this true by switching to ShowDevices when the selected reader drops out
        // of an update.
        val device = renderState.devices.first { it.id == renderState.selectedDeviceId }
        val deviceDetailsContent = MobileSettingsSdkScreen.DeviceDetailsScreen(
          onCancel = context.eventHandler("on-cancel-device-details") {
            state = ShowDevices(state.devices, !consentStatus.viewedConsentRequest)
          },
          reader = device,
          retryConnection = context.eventHandler("retryConnection") { reader: ReaderInfo ->
            val retryResult = readerManager.retryConnection(reader)
            // The retry result is only logged; the screen stays on the same reader and any
            // connection change arrives through the reader listener.
            analytics.logEvent(SettingsWorkflowRenderEvent("retryConnection result: $retryResult for reader: ${reader.id}"))
          },
          identifyReader = context.eventHandler("identifyReader") { reader: ReaderInfo ->
            readerManager.blink(reader)
          },
          forgetReader = context.eventHandler("forgetReader") { reader: ReaderInfo ->
            readerManager.forget(reader)
            // Goes back with the list the state already holds; the forgotten reader leaves that
            // list only when the reader listener next emits.
            state = ShowDevices(state.devices, !consentStatus.viewedConsentRequest)
          },
          formattedFirmwareUpdateTimeText = device.firmwareUpdateTimeText(),
        )
        MarketStack(
          deviceDetailsContent,
          emptyList(),
        )
      }
      is StartPairing -> {
        // Bridges the callback-based pairing API into a worker. The unkeyed worker stays running
        // while the state remains StartPairing. Leaving StartPairing cancels it, which closes the
        // flow and runs awaitClose.
        val pairingFlow = callbackFlow<Result<Boolean, PairingErrorCode>> {
          // The flow does not complete after sending, so it is cancelled once the state becomes
          // ReaderPairingResult; this flag keeps that cancellation from calling stop on a pairing
          // that already finished.
          var isDelivered = false
          val pairingCallback = Callback<Result<Boolean, PairingErrorCode>> { result ->
            isDelivered = true
            trySend(result)
          }
          // The handle is the only way to stop this pairing attempt, and it is used only inside
          // awaitClose.
          val handle = readerManager.pairReader(pairingCallback)
          // Stop pairing if the flow closes before a result was delivered.
          awaitClose {
            if (isDelivered.not()) {
              handle.stop()
            }
          }
        }.asWorker()
        context.runningWorker(pairingFlow) { result ->
          action(name = "on-pairing-result") {
            // A Success of any value counts as paired; the Boolean it carries is not read here.
            state = when (result) {
              is Success -> {
                ReaderPairingResult(state.devices, PairingReaderSheet.PairingState.PAIRING_SUCCESS)
              }

              is Failure -> {
                // The failure's errorMessage becomes the description shown in the result sheet.
                ReaderPairingResult(state.devices, PairingReaderSheet.PairingState.PAIRING_FAILED, result.errorMessage)
              }
            }
          }
        }
        // The sheet's cancel button and its dismiss request share this handler; moving to
        // ShowDevices cancels the pairing worker and so stops pairing.
        val onCancelPairing = context.eventHandler("on-cancel-start-pairing") {
          state = ShowDevices(state.devices, !consentStatus.viewedConsentRequest)
        }
        // The devices list stays underneath the pairing sheet. The sheet gets the
        // START_PAIRING_DEFAULT ordinal as an Int rather than the enum value.
        MarketStack(
          MobileSettingsSdkScreen.SettingsScreen.DevicesScreen(
            onCancel = context.eventHandler("on-cancel-start-pairing-devices") {
              setOutput(SettingsFinished)
            },
            devices = renderState.devices,
            onViewAboutSettings = context.eventHandler("on-about-selected-during-pairing") {
              state = ShowAbout(state.devices, consentStatus.isConsentGranted.value)
            },
            onPairReader = context.eventHandler("on-pair-reader-during-pairing") {
              // Sets a StartPairing equal to the current one; the same unkeyed worker keeps
              // running on the next render, so this does not start a second pairing.
              state = StartPairing(state.devices)
            },
            showPairingControls = authHolder.lastLoggedInStatus() is MobilePaymentsSdkLoggedInStatusProvider.LoggedInStatus.LoggedIn,
          ),
          listOf(
            SheetModal(
              sheet = PairingReaderSheet(
                onCancelPairing,
                PairingReaderSheet.PairingState.START_PAIRING_DEFAULT.ordinal,
              ),
              onDismissRequest = onCancelPairing,
            ),
          ),
        )
      }

      is ReaderPairingResult -> {
        // The timer key is the hash of the state without its devices, so a new pairing result
        // restarts the 2000 ms countdown, while re-renders of the same result keep the running timer,
        // even as the devices list changes. When it fires, the result sheet closes and the devices
        // list shows again.
        val timeoutWorker = Worker.timer(PAIRING_RESULT_TIMEOUT, renderState.copy(devices = emptyList()).hashCode().toString())
        // For example, a PAIRING_SUCCESS result followed by a PAIRING_FAILED result gives two
        // different timer keys, so the countdown restarts from 2000 ms, while device list updates
        // leave the key unchanged.
        context.runningWorker(timeoutWorker, PAIRING_TIMEOUT_KEY) {
          action(name = "on-pairing-result-timeout") {
            // Returns with the latest devices, since the reader listener may have updated the list
            // while the result sheet was open.
            state = ShowDevices(state.devices, !consentStatus.viewedConsentRequest)
          }
        }
        // Closing the result sheet by button or dismissal returns early, and the timer worker is
        // dropped because the state is no longer ReaderPairingResult.
        val onCancelPairingResult = context.eventHandler("on-cancel-pairing-result") {
          state = ShowDevices(state.devices, !consentStatus.viewedConsentRequest)
        }
        MarketStack(
          MobileSettingsSdkScreen.SettingsScreen.DevicesScreen(
            onCancel = context.eventHandler("on-cancel-pairing-result-devices") {
              setOutput(SettingsFinished)
            },
            devices = renderState.devices,
            onViewAboutSettings = context.eventHandler("on-about-selected-after-pairing") {
              state = ShowAbout(state.devices, consentStatus.isConsentGranted.value)
            },
            onPairReader = context.eventHandler("on-pair-reader-after-pairing") {
              state = StartPairing(state.devices)
            },
            showPairingControls = authHolder.lastLoggedInStatus() is MobilePaymentsSdkLoggedInStatusProvider.LoggedInStatus.LoggedIn,
          ),
          listOf(
            SheetModal(
              sheet = PairingReaderSheet(
                onCancelPairingResult,
                renderState.pairingState.ordinal,
                renderState.pairingFailedDescription,
              ),
              onDismissRequest = onCancelPairingResult,
            ),
          ),
        )
      }

      is ShowConsentDetails -> MarketStack(
        MobileSettingsSdkScreen.ConsentDetailsScreen(
          onCancel = context.eventHandler("onCancelConsentDetailsScreen") {
            state = ShowAbout(state.devices, consentStatus.isConsentGranted.value)
          }
        ),
        emptyList(),
      )
    }
  }

  /**
   * Location comes from the logged-in account's merchant location; when logged out it shows the
   * fixed UNKNOWN_LOCATION_NAME text.
   */
  private fun getLocation(): String =
    when (val loggedInStatus = authHolder.lastLoggedInStatus()) {
      is MobilePaymentsSdkLoggedInStatusProvider.LoggedInStatus.LoggedIn -> loggedInStatus.accountStatusInfo.merchantLocationInfo.locationName
      is MobilePaymentsSdkLoggedInStatusProvider.LoggedInStatus.LoggedOut -> UNKNOWN_LOCATION_NAME
    }

  /**
   * The analytics event carries the full toString of the state, including its devices list, so a
   * device update produces a new key and a new log entry.
   */
  private fun logState(
    context: RenderContext,
    state: SettingsState,
  ) {
    context.runningSideEffect(
      key = "$RENDER_STATE_ANALYTICS@${state.hashCode()}",
    ) {
      analytics.logEvent(SettingsWorkflowRenderEvent(state.toString()))
    }
  }

  /**
   * Returning null means no state is saved; a restarted workflow always comes from initialState.
   */
  override fun snapshotState(state: SettingsState): Snapshot? = null

  /**
   * Every state carries devices, so the reader listener can update any screen and each transition
   * passes the list on without reloading it.
   */
  sealed class SettingsState {
    abstract val devices: List<ReaderInfo>

    data class ShowDevices(override val devices: List<ReaderInfo>, val shouldShowConsentRequestModal: Boolean) :
      SettingsState()

    data class ShowDeviceDetails(override val devices: List<ReaderInfo>, val selectedDeviceId: String) :
      SettingsState()

    data class StartPairing(override val devices: List<ReaderInfo>) : SettingsState()

    /**
     * The description defaults to an empty string, which the success case relies on because it
     * passes no message.
     */
    data class ReaderPairingResult(
      override val devices: List<ReaderInfo>,
      val pairingState: PairingReaderSheet.PairingState,
      val pairingFailedDescription: String = "",
    ) : SettingsState()

    data class ShowAbout(override val devices: List<ReaderInfo>, val isConsentGranted: Boolean) : SettingsState()

    data class ShowConsentDetails(override val devices: List<ReaderInfo>) : SettingsState()
  }

  /**
   * Returns an overlay list with at most one item. Its dismissal sets the flag to false in the
   * current ShowDevices, and only this path clears it without reading consentStatus.
   */
  private fun consentRequestModalDialog(
    context: RenderContext,
    showDevicesRenderState: ShowDevices,
  ): List<MarketOverlay<*>> {
    return if (showDevicesRenderState.shouldShowConsentRequestModal) {
      listOf(
        consentRequestModal.createConsentRequestModal(
          context.eventHandler("consentRequestModalDismiss") {
            state = ShowDevices(state.devices, false)
          }
        )
      )
    } else emptyList()
  }

  private fun RenderContext.listenForDeviceUpdates() {
    // The reader state flow is wrapped as a worker under a fixed key, so repeated renders keep a
    // single subscription.
    val deviceUpdatesWorker = cardreaders.cardreadersState.asFlow().asWorker()
    runningWorker(
      deviceUpdatesWorker,
      LISTEN_FOR_DEVICE_UPDATES_KEY,
    ) { cardreadersState ->
      val updatedDevices = cardreadersState.allCardreaders.map { dev -> dev.toReaderInfo() }
      action(name = "on-device-updates") {
        state = state.let { state ->
          when (state) {
            is ShowDevices -> state.copy(
              devices = updatedDevices,
            )

            is ShowDeviceDetails -> if (updatedDevices.any { it.id == state.selectedDeviceId }) {
              // Keeps the details screen only while the selected id is still in the new list.
              state.copy(
                devices = updatedDevices
              )
            } else {
              // Selected device is no longer a paired reader
              ShowDevices(updatedDevices, !consentStatus.viewedConsentRequest)
            }

            is StartPairing -> state.copy(devices = updatedDevices)
            is ReaderPairingResult -> state.copy(devices = updatedDevices)
            is ShowAbout -> state.copy(devices = updatedDevices)
            is ShowConsentDetails -> state.copy(devices = updatedDevices)
          }
        }
      }
    }
  }

  private fun RenderContext.listenForTrackingConsentUpdates() {
    // isConsentGranted is read by value elsewhere, so its first emission is the current value;
    // drop(1) skips it, so subscribing causes no action and only later changes update state.
    val trackingConsentWorker = consentStatus.isConsentGranted.drop(1).asWorker()

    runningWorker(
      trackingConsentWorker,
      LISTEN_FOR_TRACKING_CONSENT_UPDATES_KEY
    ) { updatedTrackingConsent ->
      action(name = "updateTrackingConsentInSettings") {
        // Only ShowAbout stores the consent flag; any other state is left unchanged.
        state = (state as? ShowAbout)?.copy(isConsentGranted = updatedTrackingConsent) ?: state
      }
    }
  }

  /**
   * A set local time is formatted in the localized short time style; when none is set, the not-set
   * string resource is shown instead.
   */
  internal fun formatPreferredFirmwareUpdateTime(): TextValue {
    val preferredFirmwareUpdateTime = cardreaders.firmwareUpdateLocalTime
    return if (preferredFirmwareUpdateTime != null) {
      DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(preferredFirmwareUpdateTime).replaceSpecialSpaceWithSimpleSpace().let {
        TextValue(it)
      }
    } else {
      TextValue(R.string.mpsdk_firmware_update_time_not_set)
    }
  }

  private fun ReaderInfo.firmwareUpdateTimeText(): TextData<CharSequence>? {
    // Only a Pending firmware update yields text; any other status returns null and the details
    // screen gets no firmware line.
    val update = firmwareInfo.updateStatus as? FirmwareUpdateStatus.Pending ?: return null
    val timeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(update.updateDate)

    // Three separate Calendar instances are used because add and setting time change a calendar in
    // place.
    val today = Calendar.getInstance()
    val tomorrow = Calendar.getInstance()
    // Calendar.add rolls over year ends, so on December 31 tomorrow becomes January 1 of the next
    // year, which isSameDay tells apart by its YEAR field.
    tomorrow.add(Calendar.DAY_OF_YEAR, 1)
    val cal = Calendar.getInstance()
    cal.time = update.updateDate

    val phraseRes =
      when {
        isSameDay(cal, today) -> R.string.mpsdk_settings_details_firmware_secondary_text
        // An update more than a day away, or one already past, returns null and shows no text.
        isSameDay(cal, tomorrow) -> R.string.mpsdk_settings_details_firmware_secondary_text_tomorrow
        else -> return null
      }
    return PhraseModel(phraseRes, "update_time" to FixedText(timeText))
  }

  private fun isSameDay(
    day: Calendar,
    other: Calendar,
  ): Boolean {
    // Comparing era, year and day of year matches the calendar date and ignores the time of day.
    return day[Calendar.ERA] == other[Calendar.ERA] &&
      day[Calendar.YEAR] == other[Calendar.YEAR] &&
      day[Calendar.DAY_OF_YEAR] == other[Calendar.DAY_OF_YEAR]
  }

  companion object {
    const val LISTEN_FOR_DEVICE_UPDATES_KEY = "listen-for-device-updates"
    const val LISTEN_FOR_TRACKING_CONSENT_UPDATES_KEY = "listen-for-tracking-consent-updates"
    private const val RENDER_STATE_ANALYTICS = "log-render-state"
    /**
     * Two seconds expressed as 2000 milliseconds, the unit passed to Worker.timer.
     */
    internal val PAIRING_RESULT_TIMEOUT = 2.seconds.inWholeMilliseconds
    private const val UNKNOWN_LOCATION_NAME = "Unknown"
    const val PAIRING_TIMEOUT_KEY = "PAIRING_TIMEOUT_KEY"
  }
}
