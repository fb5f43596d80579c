package com.squareup.cardreader

import android.bluetooth.BluetoothDevice

/** A card reader reached over Bluetooth. */
class WirelessConnection(val device: BluetoothDevice)
