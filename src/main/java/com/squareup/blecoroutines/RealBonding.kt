/*
 * Bonds or unbonds a reader's device and suspends until the system's bond-state broadcasts show
 * the result. createBond and removeBond differ only in the target, failure event and request they
 * hand to changeBond, which listens before starting the request and stops listening however it
 * ends.
 */
package com.squareup.blecoroutines

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.squareup.cardreader.WirelessConnection
import com.squareup.util.Contexts
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/** Bonds and unbonds a reader, waiting for the system's bond state broadcasts. */
object RealBonding {
  suspend fun createBond(
    wirelessConnection: WirelessConnection,
    timeoutMs: Long,
    context: Context
  ) {
    changeBond(wirelessConnection.device, BluetoothDevice.BOND_BONDED, timeoutMs, context, Event.CREATE_BOND_FAILED) {
      it.createBond()
    }
  }

  suspend fun removeBond(
    wirelessConnection: WirelessConnection,
    timeoutMs: Long,
    context: Context
  ) {
    // removeBond is a system API, reached by reflection.
    changeBond(wirelessConnection.device, BluetoothDevice.BOND_NONE, timeoutMs, context, Event.REMOVE_BOND_FAILED) {
      BluetoothDevice::class.java.getMethod("removeBond").invoke(it) as Boolean
    }
  }

  /** Starts [request] and waits until the bond state settles; it must settle on [target] within [timeoutMs]. */
  private suspend fun changeBond(
    device: BluetoothDevice,
    target: Int,
    timeoutMs: Long,
    context: Context,
    failure: Event,
    request: (BluetoothDevice) -> Boolean
  ) {
    if (device.bondState == target) return
    // Unlimited, so trySend from the receiver never drops a state that arrives before the
    // coroutine receives it.
    val states = Channel<Int>(Channel.UNLIMITED)
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val changed = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        if (changed?.address == device.address) {
          states.trySend(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE))
        }
      }
    }
    // Registered before the request so that an early broadcast is not missed.
    Contexts.safeRegisterReceiver(context, receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
    try {
      // A false return means the request did not start; the error then carries no status.
      if (!request(device)) throw BleError(failure)
      val settled = withTimeoutOrNull(timeoutMs) {
        var state = states.receive()
        // BONDING is passed over: BONDING then BONDED settles on BONDED.
        while (state == BluetoothDevice.BOND_BONDING) state = states.receive()
        state
      }
      // A timeout leaves settled null, so the error has no status; BOND_NONE after createBond
      // throws with that state as its status.
      if (settled != target) throw BleError(failure, status = settled)
    } finally {
      context.unregisterReceiver(receiver)
    }
  }
}
