package com.squareup.blecoroutines

import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID

/** The value a client characteristic configuration descriptor takes to turn on indications. */
val ENABLE_INDICATION_VALUE: ByteArray = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE

/** What a failed BLE operation was doing. */
enum class Event {
  SERVICE_DISCOVERY_FAILED,
  SERVICE_MISSING,
  CHARACTERISTIC_MISSING,
  DESCRIPTOR_MISSING,
  CHARACTERISTIC_READ_FAILED,
  CHARACTERISTIC_WRITE_FAILED,
  CHARACTERISTIC_SUBSCRIBE_FAILED,
  DESCRIPTOR_WRITE_FAILED,
  MTU_EXCHANGE_FAILED,
  CREATE_BOND_FAILED,
  REMOVE_BOND_FAILED
}

/** A failed BLE operation: its [event], the ids it concerned and the GATT [status] when the stack gave one. */
class BleError(
  val event: Event,
  val service: UUID? = null,
  val characteristic: UUID? = null,
  val descriptor: UUID? = null,
  val status: Int? = null
) : Exception(
  listOfNotNull(
    event.name,
    service?.let { "service=$it" },
    characteristic?.let { "characteristic=$it" },
    descriptor?.let { "descriptor=$it" },
    status?.let { "status=$it" }
  ).joinToString(" ")
)
