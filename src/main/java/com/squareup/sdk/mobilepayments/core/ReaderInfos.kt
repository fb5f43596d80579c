package com.squareup.sdk.mobilepayments.core

import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.PendingUpdateStatus
import com.squareup.sdk.mobilepayments.cardreader.ReaderInfo
import com.squareup.sdk.mobilepayments.cardreader.ReaderInfo.FirmwareUpdateStatus
import java.util.Date

/** The reader as the SDK shows it; a staged firmware update is pending until its forced restart. */
fun Cardreader.toReaderInfo(): ReaderInfo {
  val pending = (this as? Cardreader.Connected.ConnectedSmart)?.pendingUpdateStatus as? PendingUpdateStatus.PendingRestart
  val status = pending?.let { FirmwareUpdateStatus.Pending(Date(it.forcedResetDeadline.toEpochMilli())) }
  return ReaderInfo(identifier, ReaderInfo.FirmwareInfo(status ?: FirmwareUpdateStatus.None))
}
