package com.squareup.usb

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.hardware.usb.UsbDevice
import dev.zacsweers.metro.Inject

/** The app's access to Android's USB host service. */
class UsbManager @Inject constructor(context: Application) {
  private val usbManager = context.getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager

  /** The attached devices by device name. */
  val deviceList: Map<String, UsbDevice> get() = usbManager.deviceList

  fun hasPermission(device: UsbDevice): Boolean = usbManager.hasPermission(device)

  /** Asks the user for access to [device]; the answer is broadcast through [intent]. */
  fun requestPermission(device: UsbDevice, intent: PendingIntent) = usbManager.requestPermission(device, intent)
}
