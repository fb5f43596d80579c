// Stand-in for the SDK's link to the reader devices (Bluetooth pairing, blink, forget, reconnect), over the in-memory card readers.
package com.squareup.sdk.mobilepayments.cardreader

import com.squareup.cardreaders.InMemoryCardreaders
import com.squareup.sdk.mobilepayments.core.Callback
import com.squareup.sdk.mobilepayments.core.Result

class ReaderManager(private val cardreaders: InMemoryCardreaders) {
  /** The ids of the readers asked to blink, oldest first. */
  val blinked = mutableListOf<String>()

  /** A pairing under way, which [stop] ends. */
  fun interface PairingHandle {
    fun stop()
  }

  /**
   * Scans until a reader is ready to pair, then pairs it: [callback] gets success, or the failure
   * that reader meets. [PairingHandle.stop] ends a scan that has found none yet.
   */
  fun pairReader(callback: Callback<Result<Boolean, PairingErrorCode>>): PairingHandle {
    val scan = cardreaders.readyToPair.filter { it.isNotEmpty() }.firstElement().subscribe { nearby ->
      val (id, error) = nearby.entries.first()
      if (error == null) cardreaders.pair(id)
      callback.onResult(if (error == null) Result.Success(true) else Result.Failure(PairingErrorCode.PAIRING_FAILED, error))
    }
    return PairingHandle(scan::dispose)
  }

  fun blink(reader: ReaderInfo) {
    blinked += reader.id
  }

  fun forget(reader: ReaderInfo) = cardreaders.disconnect(reader.id)

  /** Whether [reader] is connected; these in-memory readers stay connected until they leave. */
  fun retryConnection(reader: ReaderInfo): Boolean =
    cardreaders.currentCardreadersState.allCardreaders.any { it.identifier == reader.id }
}
