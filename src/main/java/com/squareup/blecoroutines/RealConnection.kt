/*
 * Turns callback-driven BluetoothGatt operations into suspend calls. Each request is issued inside
 * gattCallbackBroker.runAndWaitForCallback, and the matching CallbackData result is checked for
 * GATT_SUCCESS. A failure can show up in two places: the synchronous call returning false, or the
 * later callback reporting a bad status. Either one becomes a BleError tagged with an Event and
 * the UUIDs involved, except that a bad MTU status is only logged. Lookups go through
 * findCharacteristic, which reads the GATT's service list, so they are expected to follow
 * discoverServices. Subscriptions combine a notification flag, a descriptor write and a channel
 * registered with the broker, and bonding is handed to RealBonding.
 */
package com.squareup.blecoroutines

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import com.squareup.blecoroutines.DelegatingGattCallback.CallbackData
import com.squareup.cardreader.WirelessConnection
import com.squareup.tmn.TmnTimings
import com.squareup.tmn.What
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import logcat.LogPriority
import logcat.logcat

/**
 * [RealConnection] handles the GATT callback for the [BluetoothGatt] by providing
 * suspend-style methods for each expected action and returning/throwing as necessary.
 */
class RealConnection(
  private val bluetoothGatt: BluetoothGatt,
  private val gattCallbackBroker: GattCallbackBroker,
  private val tmnTimings: TmnTimings,
  private val wirelessConnection: WirelessConnection
) : Connection {
  /**
   * The value is read from the broker on every access rather than stored here.
   */
  override val onDisconnection: Deferred<Int>
    get() = gattCallbackBroker.onDisconnection

  override suspend fun writeCharacteristic(characteristic: BluetoothGattCharacteristic) {
    // The block starts the write, and the suspended result is the OnCharacteristicWrite data the
    // broker delivers once the callback fires.
    val result =
      gattCallbackBroker.runAndWaitForCallback<CallbackData.OnCharacteristicWrite> {
        // The timing event is recorded just before the request reaches the stack, so it marks when
        // the write started.
        tmnTimings.event(What.GATT_WRITE_CHARACTERISTIC)
        // False means the stack did not start the write, so this error carries no status because
        // no callback result exists.
        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
          throw BleError(
            Event.CHARACTERISTIC_WRITE_FAILED,
            service = characteristic.service.uuid,
            characteristic = characteristic.uuid
          )
        }
      }
    // A write that was started can still fail later, and only the callback's status reports that,
    // so it is attached to the error.
    if (result.status != BluetoothGatt.GATT_SUCCESS) {
      throw BleError(
        Event.CHARACTERISTIC_WRITE_FAILED,
        service = characteristic.service.uuid,
        characteristic = characteristic.uuid,
        status = result.status
      )
    }
  }

  override suspend fun discoverServices() {
    val result =
      gattCallbackBroker.runAndWaitForCallback<CallbackData.OnServicesDiscovered> {
        if (!bluetoothGatt.discoverServices()) {
          throw BleError(
            Event.SERVICE_DISCOVERY_FAILED
          )
        }
      }
    // Discovery can be accepted and still fail, and the status from the callback tells that case
    // apart from a refused start.
    if (result.status != BluetoothGatt.GATT_SUCCESS) {
      throw BleError(
        Event.SERVICE_DISCOVERY_FAILED,
        status = result.status
      )
    }
  }

  override suspend fun readCharacteristic(
    serviceUuid: UUID,
    uuid: UUID
  ): BluetoothGattCharacteristic {
    // Looking up first means a missing service or characteristic throws before any GATT request is
    // issued.
    val characteristic = findCharacteristic(serviceUuid, uuid)
    val result =
      gattCallbackBroker.runAndWaitForCallback<CallbackData.OnCharacteristicRead> {
        tmnTimings.event(What.GATT_READ_CHARACTERISTIC)
        if (!bluetoothGatt.readCharacteristic(characteristic)) {
          throw BleError(Event.CHARACTERISTIC_READ_FAILED, service = serviceUuid, characteristic = uuid)
        }
      }
    if (result.status != BluetoothGatt.GATT_SUCCESS) {
      throw BleError(
        Event.CHARACTERISTIC_READ_FAILED,
        service = serviceUuid,
        characteristic = uuid,
        status = result.status
      )
    }
    // The characteristic from the callback is returned because it holds the value that was just
    // read.
    return result.characteristic
  }

  override suspend fun subscribeToCharacteristic(
    serviceUuid: UUID,
    uuid: UUID,
    descriptorUuid: UUID
  ): ReceiveChannel<BluetoothGattCharacteristic> {
    val characteristic = findCharacteristic(serviceUuid, uuid)
    // This flag only affects the local side, and the peripheral is told through the descriptor
    // write that follows.
    if (!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
      throw BleError(Event.CHARACTERISTIC_SUBSCRIBE_FAILED, service = serviceUuid, characteristic = uuid)
    }
    writeDescriptor(serviceUuid, uuid, descriptorUuid, ENABLE_INDICATION_VALUE)
    // With unlimited capacity, the broker's sends never have to wait for a slow consumer.
    val channel = Channel<BluetoothGattCharacteristic>(Channel.UNLIMITED)
    // The channel is registered only after the descriptor write succeeds, so any earlier throw
    // leaves nothing registered. The key is the characteristic UUID alone.
    gattCallbackBroker.addSubscription(uuid, channel)
    return channel
  }

  private suspend fun writeDescriptor(
    serviceUuid: UUID,
    characteristicUuid: UUID,
    descriptorUuid: UUID,
    value: ByteArray
  ) {
    val descriptor = findDescriptor(serviceUuid, characteristicUuid, descriptorUuid)
    // The value is set on the descriptor object because writeDescriptor sends whatever value that
    // object holds.
    descriptor.value = value
    val result = gattCallbackBroker.runAndWaitForCallback<CallbackData.OnDescriptorWrite> {
      if (!bluetoothGatt.writeDescriptor(descriptor)) {
        throw BleError(
          Event.DESCRIPTOR_WRITE_FAILED, service = serviceUuid, characteristic = characteristicUuid,
          descriptor = descriptorUuid
        )
      }
    }
    if (result.status != BluetoothGatt.GATT_SUCCESS) {
      throw BleError(
        Event.DESCRIPTOR_WRITE_FAILED, service = serviceUuid, characteristic = characteristicUuid,
        descriptor = descriptorUuid, status = result.status
      )
    }
  }

  private fun findDescriptor(
    serviceUuid: UUID,
    characteristicUuid: UUID,
    descriptorUuid: UUID
  ): BluetoothGattDescriptor {
    // A null from getDescriptor becomes DESCRIPTOR_MISSING, while a missing service or
    // characteristic is reported by findCharacteristic.
    return findCharacteristic(serviceUuid, characteristicUuid).getDescriptor(descriptorUuid)
      ?: throw BleError(
        Event.DESCRIPTOR_MISSING, service = serviceUuid, characteristic = characteristicUuid,
        descriptor = descriptorUuid
      )
  }

  override fun findCharacteristic(
    service: UUID,
    characteristic: UUID
  ): BluetoothGattCharacteristic {
    // The lookup is synchronous, and a missing service and a missing characteristic yield
    // different events.
    val serviceInstance = bluetoothGatt.getService(service)
      ?: throw BleError(Event.SERVICE_MISSING, service = service)
    return serviceInstance.getCharacteristic(characteristic) ?: throw BleError(
      Event.CHARACTERISTIC_MISSING, service = service,
      characteristic = characteristic
    )
  }

  override suspend fun createBond(
    timeoutMs: Long,
    context: Context
  ) {
    // Bonding goes through the wireless connection, not the GATT object.
    RealBonding.createBond(wirelessConnection, timeoutMs, context)
  }

  override suspend fun removeBond(
    timeoutMs: Long,
    context: Context
  ) {
    RealBonding.removeBond(wirelessConnection, timeoutMs, context)
  }

  /**
   * The bond state is read from the device on every access, so it reflects the current state.
   */
  override val bondState: Int
    get() = bluetoothGatt.device.bondState

  /**
   * Requests Android to prepare for characteristics up to [GATT_MAX_MTU_SIZE] bytes.
   */
  override suspend fun requestMtu() {
    // Only a refused start throws here, and a bad status from the callback is handled below.
    val result = gattCallbackBroker.runAndWaitForCallback<CallbackData.OnMtuChanged> {
      if (!bluetoothGatt.requestMtu(GATT_MAX_MTU_SIZE)) {
        throw BleError(Event.MTU_EXCHANGE_FAILED)
      }
    }
    if (result.status != BluetoothGatt.GATT_SUCCESS) {
      // A failed MTU exchange is only logged, not thrown. The error is built only for its stack
      // trace, and only when some installed logger accepts ERROR.
      logcat(LogPriority.ERROR) {
        BleError(Event.MTU_EXCHANGE_FAILED, status = result.status).stackTraceToString()
      }
    }
  }

  companion object {
    /**
     * 517 is the largest ATT MTU that Android accepts, and the size actually negotiated arrives in
     * OnMtuChanged.
     */
    const val GATT_MAX_MTU_SIZE = 517
  }
}
