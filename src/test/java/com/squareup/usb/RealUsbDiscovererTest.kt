/*
 * ShadowUsbPermissionDialog stands in for UsbManager's permission request under Robolectric. It
 * records every device it is asked about and replies at once through the PendingIntent when
 * permission is already held. Otherwise it holds the intent until answer is called.
 * RealUsbDiscovererTest registers the discoverer in a MortarScope, which is destroyed after each
 * test. It sets a listener for vendor 10152 that records "+name serial" and "-name" lines, then
 * adds devices to the shadow, starts the discoverer and idles the main looper. The tests cover
 * discovery and the change flows, permission grants and denials, and a delayed stop.
 */
package com.squareup.usb

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED
import android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED
import android.hardware.usb.UsbManager.EXTRA_DEVICE
import android.os.Looper
import java.time.Duration
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mortar.MortarScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager

/** The system's USB permission dialog: devices already allowed are granted at once, others wait for [answer]. */
@Implements(android.hardware.usb.UsbManager::class)
class ShadowUsbPermissionDialog : ShadowUsbManager() {
  /**
   * Every device passed to requestPermission, whether or not it needed an answer.
   */
  val asked = mutableSetOf<UsbDevice>()
  /**
   * One held intent per unanswered device; a second request for the same device replaces the
   * first.
   */
  val pending = mutableMapOf<UsbDevice, PendingIntent>()

  @Implementation
  fun requestPermission(device: UsbDevice, intent: PendingIntent) {
    asked += device
    // A device that already has permission gets its reply right away, during the request.
    if (hasPermission(device)) reply(device, intent, true) else pending[device] = intent
  }

  fun answer(device: UsbDevice, granted: Boolean) {
    // The permission is granted before the reply, so the shadow reports it as held by the time the
    // reply is delivered.
    if (granted) grantPermission(device)
    // A device with no held request fails the non-null assertion here.
    reply(device, pending.remove(device)!!, granted)
  }

  /**
   * The reply carries the device and the granted flag as extras, in the form a UsbManager
   * permission result uses.
   */
  private fun reply(device: UsbDevice, intent: PendingIntent, granted: Boolean) = intent.send(
    RuntimeEnvironment.getApplication(), 0,
    Intent()
      .putExtra(EXTRA_DEVICE, device)
      .putExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, granted)
  )
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbPermissionDialog::class])
class RealUsbDiscovererTest {
  private val app = RuntimeEnvironment.getApplication()
  private val usb = Shadow.extract<ShadowUsbPermissionDialog>(app.getSystemService(android.hardware.usb.UsbManager::class.java))
  private val discoverer = RealUsbDiscoverer(app, UsbManager(app), EmptyCoroutineContext)
  private val scope = MortarScope()
  private val seen = mutableListOf<String>()
  private val listener = object : DeviceListener {
    override fun deviceAvailable(usbDeviceInfo: UsbDeviceInfo) {
      // The entry is the device path's last segment and its serial, which may be null.
      seen += "+${usbDeviceInfo.deviceName.substringAfterLast('/')} ${usbDeviceInfo.serialNumber}"
    }

    override fun deviceUnavailable(usbDeviceInfo: UsbDeviceInfo) {
      seen += "-${usbDeviceInfo.deviceName.substringAfterLast('/')}"
    }
  }

  /**
   * The path ends in the number, so listener entries read "+2", "-3" and so on. The serial reader
   * answers "S" followed by the number.
   */
  private fun device(number: Int, vendorId: Int = 10152, productId: Int = 0x1234): UsbDevice =
    UsbDevice.Builder(
      "/dev/bus/usb/001/$number", vendorId, productId, 0, 0, 0, null, null, "1.00", arrayOf(), null,
      false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
      override fun getSerial(packageName: String?) = "S$number"
    })

  /**
   * With the default of 0 seconds, only tasks already due on the main looper run.
   */
  private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  @Before fun enter() {
    scope.register(discoverer)
    // Only vendor 10152 is reported, so device 4 with vendor 1234 never shows up in seen.
    discoverer.setDeviceListenerForVendorId(10152, listener)
  }

  @After fun exit() = scope.destroy()

  @Test fun discovery() {
    val r42 = device(2, productId = R42_PRODUCT_ID)
    val reader = device(3)
    // All three devices already have permission.
    for (device in listOf(r42, reader, device(4, vendorId = 1234))) usb.addOrUpdateUsbDevice(device, true)
    val lists = mutableListOf<Set<String>>()
    val changes = mutableListOf<Boolean>()
    // On Main.immediate both collectors start at once, so they see everything emitted from start()
    // on.
    CoroutineScope(Dispatchers.Main.immediate).launch {
      launch { discoverer.usbDevicesChanged().collect { list -> lists += list.map { it.deviceName.substringAfterLast('/') }.toSet() } }
      discoverer.usbDeviceChangedEvent().collect { changes += it.attached }
    }

    discoverer.start()
    idle()
    // The R42 is announced without asking; the other reader after the grant its request brings.
    assertEquals(listOf("+2 null", "+3 S3"), seen)
    // Only the reader went through requestPermission; the R42 and the other-vendor device did not.
    assertEquals(setOf(reader), usb.asked)

    usb.removeUsbDevice(reader)
    app.sendBroadcast(Intent(ACTION_USB_DEVICE_DETACHED).putExtra(EXTRA_DEVICE, reader))
    discoverer.scheduleSearchForUsbDevices()
    idle()
    discoverer.scheduleSearchForUsbDevices()
    // Three searches have run in all, counting the one at start, but lists below holds only two
    // entries.
    idle()
    assertEquals(listOf("+2 null", "+3 S3", "-3"), seen)
    // The second list lacks device 3 and still includes device 4, which the listener ignores.
    assertEquals(listOf(setOf("2", "3", "4"), setOf("2", "4")), lists)
    app.sendBroadcast(Intent(ACTION_USB_DEVICE_ATTACHED).putExtra(EXTRA_DEVICE, reader))
    idle()
    // The detach and the re-attach each emit one change, false and then true.
    assertEquals(listOf(false, true), changes)
  }

  @Test fun permissionGrantedAndDenied() {
    val granted = device(5)
    val denied = device(6)
    usb.addOrUpdateUsbDevice(granted, false)
    // Neither device has permission, so both requests are held.
    usb.addOrUpdateUsbDevice(denied, false)
    discoverer.start()
    idle()
    // Starting asks about both devices, and both wait for an answer.
    assertEquals(setOf(granted, denied), usb.pending.keys)
    usb.answer(granted, true)
    usb.answer(denied, false)
    idle()
    runBlocking { discoverer.refreshPermissionForConnectedSquareReaders() }
    // The refresh asks about nothing new: the granted device already has permission and the denied
    // one is not asked again.
    idle()
    // A denied reader is not asked again while it stays attached.
    assertEquals(emptySet<UsbDevice>(), usb.pending.keys)
    // Only the granted device is announced, now with its serial.
    assertEquals(listOf("+5 S5"), seen)

    // Denied on a later request, a reader is reported unavailable once.
    usb.revokePermission(granted, app.packageName)
    // After the revoke, the refresh asks about device 5 again, and that request waits for the
    // answer below.
    runBlocking { discoverer.refreshPermissionForConnectedSquareReaders() }
    usb.answer(granted, false)
    idle()
    discoverer.stop()
    // The refused request yields one "-5"; stopping adds no second one.
    assertEquals(listOf("+5 S5", "-5"), seen)
  }

  @Test fun delayedStop() {
    usb.addOrUpdateUsbDevice(device(7, productId = R42_PRODUCT_ID), true)
    discoverer.start()
    idle()
    // The stop is scheduled, not immediate: four seconds later device 7 has not been reported
    // gone.
    discoverer.stopDelayed()
    idle(4)
    discoverer.start()
    idle(2)
    // Restarting inside the delay neither reports the device gone nor announces it again.
    assertEquals(listOf("+7 null"), seen)
    discoverer.stopDelayed()
    idle(5)
    // Left alone, the delayed stop reports device 7 gone within five seconds.
    assertEquals(listOf("+7 null", "-7"), seen)
  }
}
