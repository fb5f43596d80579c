package com.squareup.sdk.mobilepayments.settings

import com.squareup.sdk.mobilepayments.cardreader.ReaderInfo
import com.squareup.textdata.TextData
import com.squareup.ui.market.text.TextValue
import com.squareup.workflow1.ui.Screen

/** The screens of the SDK's settings. */
sealed class MobileSettingsSdkScreen : Screen {
  sealed class SettingsScreen : MobileSettingsSdkScreen() {
    /** The paired readers; the controls to pair one show only with [showPairingControls]. */
    data class DevicesScreen(
      val onCancel: () -> Unit,
      val devices: List<ReaderInfo>,
      val onViewAboutSettings: () -> Unit,
      val onDeviceClicked: (ReaderInfo) -> Unit = {},
      val onPairReader: () -> Unit,
      val showPairingControls: Boolean,
    ) : SettingsScreen()

    /** What the SDK runs as, one row each. */
    data class AboutScreen(
      val onCancel: () -> Unit,
      val onViewDevices: () -> Unit,
      val rows: List<Row>,
    ) : SettingsScreen() {
      sealed class Row {
        abstract val primary: TextValue
      }

      data class SideTextRow(
        override val primary: TextValue,
        val secondary: TextValue? = null,
        val value: TextValue,
      ) : Row()

      /** A switch, with a question mark that opens more about it. */
      data class ConsentToggleRow(
        override val primary: TextValue,
        val isChecked: Boolean,
        val onQuestionCircleRowChecked: (Boolean) -> Unit,
        val onQuestionCircleRowReadMoreClicked: () -> Unit,
      ) : Row()
    }
  }

  /** One reader, and the firmware update it has pending today or tomorrow. */
  data class DeviceDetailsScreen(
    val onCancel: () -> Unit,
    val reader: ReaderInfo,
    val retryConnection: (ReaderInfo) -> Unit,
    val identifyReader: (ReaderInfo) -> Unit,
    val forgetReader: (ReaderInfo) -> Unit,
    val formattedFirmwareUpdateTimeText: TextData<CharSequence>?,
  ) : MobileSettingsSdkScreen()

  /** What tracking consent covers. */
  data class ConsentDetailsScreen(val onCancel: () -> Unit) : MobileSettingsSdkScreen()
}

/** The sheets shown over the settings screens. */
sealed class MobileSettingsSdkSheet : Screen {
  /** Pairing a reader; [pairingState] is the ordinal of a [PairingState]. */
  data class PairingReaderSheet(
    val onCancel: () -> Unit,
    val pairingState: Int,
    val pairingFailedDescription: String = "",
  ) : MobileSettingsSdkSheet() {
    enum class PairingState {
      START_PAIRING_DEFAULT,
      PAIRING_SUCCESS,
      PAIRING_FAILED,
    }
  }

  /** Asks for tracking consent; [onAnswer] gets whether it is granted. */
  data class ConsentRequestSheet(val onAnswer: (Boolean) -> Unit) : MobileSettingsSdkSheet()
}
