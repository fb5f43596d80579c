/*
 * Drives RealConnection against Robolectric's Bluetooth shadows. The test builds a GATT client
 * whose callbacks go to a GattCallbackBroker, registers a service on the shadow so that discovery
 * can find it, and then calls the connection's suspend methods while it pushes callbacks,
 * disconnects and bond broadcasts in from outside. ShadowSecuredGatt replaces the stock GATT
 * shadow for every test in the class, so reads of encrypted characteristics fail until the device
 * is bonded. bleError turns an expected BleError into a value, so its event, service,
 * characteristic and status can be compared.
 */
package com.squareup.blecoroutines

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import com.squareup.cardreader.WirelessConnection
import com.squareup.tmn.TmnTimings
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

/** A reader that refuses to read encrypted characteristics to a device it is not bonded with. */
@Implements(BluetoothGatt::class)
class ShadowSecuredGatt : ShadowBluetoothGatt() {
  @RealObject private lateinit var gatt: BluetoothGatt

  @Implementation
  override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
    // Plain characteristics (no PERMISSION_READ_ENCRYPTED bit) and any read on a bonded device go
    // through the stock shadow. For example, command, with PERMISSION_READ, passes here, and
    // secret does not until the device is bonded.
    if (characteristic.permissions and PERMISSION_READ_ENCRYPTED == 0 ||
      gatt.device.bondState == BluetoothDevice.BOND_BONDED
    ) {
      return super.readCharacteristic(characteristic)
    }
    // The refusal still arrives as a read callback, with an empty value and
    // GATT_INSUFFICIENT_AUTHENTICATION. Returning true reports the request as started, so the
    // connection learns of the failure only through this status, which failures() expects on its
    // BleError.
    gattCallback.onCharacteristicRead(gatt, characteristic, ByteArray(0), BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
    return true
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSecuredGatt::class])
class RealConnectionTest {
  /**
   * These are the ids that gattService registers. cccd is the descriptor on the events
   * characteristic and the id passed when subscribing.
   */
  private val service = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb")
  private val command = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb")
  private val events = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb")
  private val secret = UUID.fromString("0000fe03-0000-1000-8000-00805f9b34fb")
  private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

  /**
   * Property initializers run in order, so the permission is granted before connectGatt below uses
   * the context.
   */
  private val context = RuntimeEnvironment.getApplication().also {
    shadowOf(it).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
  }
  private val device = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB")
  /**
   * broker.callback is the callback the shadow gatt invokes, so the tests' reader.gattCallback
   * calls reach RealConnection through the broker.
   */
  private val broker = GattCallbackBroker()
  private val gatt = device.connectGatt(context, false, broker.callback)
  private val reader = Shadow.extract<ShadowSecuredGatt>(gatt)
  private val connection = RealConnection(gatt, broker, TmnTimings(), WirelessConnection(device))

  /**
   * The characteristic itself has no permissions; only its descriptor is writable, and subscribing
   * writes to that descriptor.
   */
  private val indications = BluetoothGattCharacteristic(events, PROPERTY_INDICATE, 0).apply {
    addDescriptor(BluetoothGattDescriptor(cccd, PERMISSION_WRITE))
  }
  /**
   * command is readable and writable, events only indicates, and secret needs an encrypted read.
   * cccd is not a characteristic of this service, which failures() relies on to get
   * CHARACTERISTIC_MISSING.
   */
  private val gattService = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
    addCharacteristic(BluetoothGattCharacteristic(command, PROPERTY_READ or PROPERTY_WRITE, PERMISSION_READ))
    addCharacteristic(indications)
    addCharacteristic(BluetoothGattCharacteristic(secret, PROPERTY_READ, PERMISSION_READ_ENCRYPTED))
  }

  /**
   * Runs block and returns the BleError it throws. A block that returns normally fails the test
   * through the AssertionError, which the catch does not take because it only catches BleError.
   */
  private suspend fun bleError(block: suspend () -> Unit): BleError =
    try {
      block()
      throw AssertionError("No BleError")
    } catch (e: BleError) {
      e
    }

  @Test fun conversation() = runTest {
    // allowCharacteristicNotification lets the shadow accept notifications for indications.
    // failures() skips this call, and there subscribing fails.
    reader.addDiscoverableService(gattService)
    reader.allowCharacteristicNotification(indications)

    connection.discoverServices()
    connection.requestMtu()
    // findCharacteristic returns the characteristic object itself. The value set on it is what
    // writeCharacteristic sends, as latestWrittenBytes then shows.
    val characteristic = connection.findCharacteristic(service, command).apply { value = byteArrayOf(1, 2) }
    connection.writeCharacteristic(characteristic)
    assertArrayEquals(byteArrayOf(1, 2), reader.latestWrittenBytes)
    // The read returns 1, 2, so the shadow keeps the written value on that characteristic.
    assertArrayEquals(byteArrayOf(1, 2), connection.readCharacteristic(service, command).value)

    val channel = connection.subscribeToCharacteristic(service, events, cccd)
    assertArrayEquals(ENABLE_INDICATION_VALUE, indications.getDescriptor(cccd).value)
    // Indications are pushed straight into the broker's callback, the way a peer's indication
    // would arrive.
    reader.gattCallback.onCharacteristicChanged(gatt, indications, byteArrayOf(7))
    reader.gattCallback.onCharacteristicChanged(gatt, indications, byteArrayOf(8))
    // Each indication keeps its own value, although both were sent before either was read.
    assertEquals(listOf<Byte>(7, 8), List(2) { channel.receive().value.single() })

    // The disconnect carries status 8. onDisconnection completes with that same status, and the
    // subscription channel is closed as a result.
    shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED)
    assertEquals(8, connection.onDisconnection.await())
    assertTrue(channel.isClosedForReceive)
  }

  @Test fun failures() = runTest {
    // Before any service is added, discovery fails with SERVICE_DISCOVERY_FAILED. After the
    // service is added, a retry on the same connection succeeds.
    assertEquals(Event.SERVICE_DISCOVERY_FAILED, bleError { connection.discoverServices() }.event)
    reader.addDiscoverableService(gattService)
    connection.discoverServices()

    // secret needs an encrypted read and the device is not bonded, so ShadowSecuredGatt answers
    // GATT_INSUFFICIENT_AUTHENTICATION, and the BleError carries that as its status.
    val refused = bleError { connection.readCharacteristic(service, secret) }
    assertEquals(
      listOf(Event.CHARACTERISTIC_READ_FAILED, service, secret, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION),
      listOf(refused.event, refused.service, refused.characteristic, refused.status)
    )
    // cccd is not a characteristic of gattService, so the lookup fails with
    // CHARACTERISTIC_MISSING.
    val missing = bleError { connection.readCharacteristic(service, cccd) }
    assertEquals(listOf(Event.CHARACTERISTIC_MISSING, service, cccd), listOf(missing.event, missing.service, missing.characteristic))
    // This test never calls allowCharacteristicNotification, so subscribing fails, and the error
    // names events rather than the cccd descriptor.
    val unsubscribable = bleError { connection.subscribeToCharacteristic(service, events, cccd) }
    assertEquals(listOf(Event.CHARACTERISTIC_SUBSCRIBE_FAILED, events), listOf(unsubscribable.event, unsubscribable.characteristic))
  }

  @Test fun bonding() = runTest {
    // setCreatedBond(true) lets the shadow accept the bond request, so the outcome comes only from
    // the broadcasts below.
    shadowOf(device).setCreatedBond(true)
    fun broadcast(vararg states: Int) {
      for (state in states) {
        context.sendBroadcast(
          Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
        )
      }
      // Broadcasts are delivered on the main looper, so idling it runs any receiver registered on
      // context.
      shadowOf(Looper.getMainLooper()).idle()
    }

    val failed = async { bleError { connection.createBond(1_000, context) } }
    // runCurrent lets createBond start and reach its wait before any broadcast is sent, so no
    // broadcast is missed.
    runCurrent()
    // BONDING then NONE: falling back to NONE ends the first attempt with CREATE_BOND_FAILED.
    broadcast(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
    assertEquals(Event.CREATE_BOND_FAILED, failed.await().event)

    val bonded = async { connection.createBond(1_000, context) }
    runCurrent()
    // BONDING then BONDED lets the second call return normally; await would rethrow if it had
    // failed.
    broadcast(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED)
    bonded.await()
  }
}
