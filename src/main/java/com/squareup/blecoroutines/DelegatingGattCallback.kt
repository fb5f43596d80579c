package com.squareup.blecoroutines

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/**
 * Turns each call of the Bluetooth stack into a [CallbackData] and hands it to [delegate], on the thread
 * the stack calls from.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class DelegatingGattCallback(
  private val delegate: (CallbackData) -> Unit
) : BluetoothGattCallback() {
  sealed class CallbackData {
    data class OnConnectionStateChange(val status: Int, val newState: Int) : CallbackData()
    data class OnServicesDiscovered(val status: Int) : CallbackData()
    data class OnCharacteristicRead(
      val characteristic: BluetoothGattCharacteristic,
      val status: Int
    ) : CallbackData()
    data class OnCharacteristicWrite(val status: Int) : CallbackData()
    data class OnCharacteristicChanged(val characteristic: BluetoothGattCharacteristic) : CallbackData()
    data class OnDescriptorWrite(val status: Int) : CallbackData()
    data class OnMtuChanged(val mtu: Int, val status: Int) : CallbackData()
  }

  override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
    delegate(CallbackData.OnConnectionStateChange(status, newState))

  override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
    delegate(CallbackData.OnServicesDiscovered(status))

  // From API 33 the stack passes the value on its own and no longer stores it in the characteristic; it is
  // stored here, as the stack did before, so that receivers read it from the characteristic on every API level.
  override fun onCharacteristicRead(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    value: ByteArray,
    status: Int
  ) = onCharacteristicRead(
    gatt, characteristic.apply { if (status == BluetoothGatt.GATT_SUCCESS) this.value = value }, status
  )

  override fun onCharacteristicRead(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    status: Int
  ) = delegate(CallbackData.OnCharacteristicRead(characteristic, status))

  override fun onCharacteristicWrite(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    status: Int
  ) = delegate(CallbackData.OnCharacteristicWrite(status))

  override fun onCharacteristicChanged(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    value: ByteArray
  ) = onCharacteristicChanged(gatt, characteristic.apply { this.value = value })

  // The stack reuses one characteristic for every change; each change goes on in a copy holding its own value,
  // so that a subscriber reading it after the next change still sees it.
  override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
    delegate(
      CallbackData.OnCharacteristicChanged(
        BluetoothGattCharacteristic(characteristic.uuid, characteristic.properties, characteristic.permissions)
          .apply { value = characteristic.value?.copyOf() }
      )
    )

  override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
    delegate(CallbackData.OnDescriptorWrite(status))

  override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
    delegate(CallbackData.OnMtuChanged(mtu, status))
}
