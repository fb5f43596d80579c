package com.squareup.usb

import android.hardware.usb.UsbDevice
import kotlinx.coroutines.flow.Flow

/** Finds the attached USB readers of the vendors that have a [DeviceListener]. */
interface UsbDiscoverer {
  /** Every scan's list of attached devices, when it differs from the last. */
  fun usbDevicesChanged(): Flow<List<UsbDevice>>

  fun usbDeviceChangedEvent(): Flow<UsbDevicesChangedEvent>

  fun start()

  /** Stops after a delay, unless [start] is called first. */
  fun stopDelayed()

  fun stop()

  fun setDeviceListenerForVendorId(vendorId: Int, deviceListener: DeviceListener)

  fun removeDeviceListenerForVendorId(vendorId: Int, deviceListener: DeviceListener)

  fun scheduleSearchForUsbDevices()

  /** Asks again for access to attached Square readers that need it and were not denied it. */
  suspend fun refreshPermissionForConnectedSquareReaders()
}

/** Told when a device of its vendor can be used and when it no longer can. */
interface DeviceListener {
  fun deviceAvailable(usbDeviceInfo: UsbDeviceInfo)

  fun deviceUnavailable(usbDeviceInfo: UsbDeviceInfo)
}

/** A USB device was [attached] or detached. */
data class UsbDevicesChangedEvent(val attached: Boolean)
