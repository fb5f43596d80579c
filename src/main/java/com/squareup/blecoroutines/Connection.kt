package com.squareup.blecoroutines

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel

/** Suspend-style GATT client for one connected BLE reader. Each failure throws [BleError]. */
interface Connection {
  /** Completes with the status of the disconnection. */
  val onDisconnection: Deferred<Int>

  /** The device's bond state, one of the `BluetoothDevice.BOND_*` values. */
  val bondState: Int

  suspend fun discoverServices()

  suspend fun requestMtu()

  suspend fun readCharacteristic(
    serviceUuid: UUID,
    uuid: UUID
  ): BluetoothGattCharacteristic

  suspend fun writeCharacteristic(characteristic: BluetoothGattCharacteristic)

  /** Enables the characteristic's indications; each one arrives on the returned channel. */
  suspend fun subscribeToCharacteristic(
    serviceUuid: UUID,
    uuid: UUID,
    descriptorUuid: UUID
  ): ReceiveChannel<BluetoothGattCharacteristic>

  fun findCharacteristic(
    service: UUID,
    characteristic: UUID
  ): BluetoothGattCharacteristic

  suspend fun createBond(
    timeoutMs: Long,
    context: Context
  )

  suspend fun removeBond(
    timeoutMs: Long,
    context: Context
  )
}
