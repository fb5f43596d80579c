package com.squareup.sdk.mobilepayments.cardreader

import java.util.Date

/** A paired reader as the SDK shows it. */
data class ReaderInfo(val id: String, val firmwareInfo: FirmwareInfo) {
  data class FirmwareInfo(val updateStatus: FirmwareUpdateStatus)

  sealed class FirmwareUpdateStatus {
    data object None : FirmwareUpdateStatus()

    /** An update that installs at [updateDate] at the latest. */
    data class Pending(val updateDate: Date) : FirmwareUpdateStatus()
  }
}

/** Why a reader could not be paired. */
enum class PairingErrorCode {
  PAIRING_FAILED,
}
