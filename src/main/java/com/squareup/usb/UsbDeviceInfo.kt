package com.squareup.usb

import android.hardware.usb.UsbDevice

/** Square's USB vendor id. */
internal const val SQUARE_VENDOR_ID = 10152

/** Product id of the R42 reader. A placeholder, as the R42's real product id is not known here. */
internal const val R42_PRODUCT_ID = 0x4202

/**
 * A USB device as discovery reports it. [serialNumber] can only be read once access is granted, so it takes
 * no part in equality: the infos of one attached device are equal before and after permission.
 */
class UsbDeviceInfo(
  val usbDevice: UsbDevice,
  val serialNumber: String?
) {
  val vendorId: Int get() = usbDevice.vendorId

  val deviceName: String get() = usbDevice.deviceName

  override fun equals(other: Any?): Boolean =
    other is UsbDeviceInfo && deviceName == other.deviceName && vendorId == other.vendorId &&
      usbDevice.productId == other.usbDevice.productId

  override fun hashCode(): Int = deviceName.hashCode()

  override fun toString(): String = "UsbDeviceInfo($deviceName, vendor=$vendorId, product=${usbDevice.productId})"
}

fun UsbDevice.isSupportedR42(): Boolean = vendorId == SQUARE_VENDOR_ID && productId == R42_PRODUCT_ID

fun UsbDeviceInfo.isSupportedR42(): Boolean = usbDevice.isSupportedR42()

fun UsbDevice.toDeviceInfoBeforePermission(): UsbDeviceInfo = UsbDeviceInfo(this, serialNumber = null)

/** Needs access to the device, which [serialNumber][UsbDevice.getSerialNumber] requires. */
fun UsbDevice.toDeviceInfo(): UsbDeviceInfo = UsbDeviceInfo(this, serialNumber)
