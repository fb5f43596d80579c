package com.squareup.usb

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED
import android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED
import android.hardware.usb.UsbManager.EXTRA_DEVICE
import android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED
import com.squareup.dagger.ContributesMultibindingScoped
import com.squareup.mortar.asCoroutineScope
import com.squareup.thread.IO
import com.squareup.util.Contexts
import com.squareup.util.PendingIntents
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.ContributesBinding
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import mortar.MortarScope
import mortar.Scoped

@ContributesMultibindingScoped(AppScope::class)
@SingleIn(AppScope::class)
@ContributesBinding(AppScope::class)
class RealUsbDiscoverer
@Inject
constructor(
  private val context: Application,
  private val usbManager: UsbManager,
  @IO private val ioContext: CoroutineContext
) :
  UsbDiscoverer,
    Scoped {
  private val DELAYED_STOP_DELAY_TIME = 5.seconds

  private val PERMISSION_ACTION = PermissionReceiver::class.java.name + ".PERMISSION"

  // With DROP_OLDEST and a spare buffer, emit never suspends and tryEmit never fails. Slow
  // collectors lose the oldest lists instead.
  private val usbDevicesChanged = MutableSharedFlow<List<UsbDevice>>(
      extraBufferCapacity = 64,
      onBufferOverflow = BufferOverflow.DROP_OLDEST
  )

  private val usbDeviceChangedEvent = MutableSharedFlow<UsbDevicesChangedEvent>(
    extraBufferCapacity = 64,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )

  override fun usbDevicesChanged(): Flow<List<UsbDevice>> = usbDevicesChanged
      .distinctUntilChanged() // We may scan multiple times, but only emit when devices have changed.

  override fun usbDeviceChangedEvent(): Flow<UsbDevicesChangedEvent> = usbDeviceChangedEvent
    .asSharedFlow()


  private val deviceListeners = mutableMapOf<Int, Set<DeviceListener>>()
  private val broadcastReceivers = mutableSetOf<BroadcastReceiver>()

  private val usbDevices = CopyOnWriteArrayList<UsbDeviceInfo>()

  private val deniedDevices = ConcurrentHashMap.newKeySet<UsbDeviceInfo>()

  /**
   * [Channel] to trigger USB device search. We conflate the channel so only one search happens
   * at a time, and further requests queue up one pending search.
   */
  private val searchRequests = Channel<Unit>(Channel.CONFLATED)

  /**
   * [Channel] to refresh permission. We conflate the channel so only one refresh happens
   * at a time, and further requests queue up one pending refresh.
   */
  private val refreshRequests = Channel<Unit>(Channel.CONFLATED)

  private val stopControl = Channel<Boolean>(Channel.CONFLATED)

  override fun onEnterScope(scope: MortarScope) {
    val scope = scope.asCoroutineScope()
    scope.launch {
      searchRequests.consumeEach {
        val usbDevices = withContext(ioContext) { usbManager.deviceList }
        usbDevicesChanged.emit(usbDevices.values.toList())
        searchForUsbDevices(usbDevices)
      }
    }

    scope.launch {
      refreshRequests.consumeEach {
        // Refreshing only happens while some listener is registered for Square's vendor id.
        if (deviceListeners[SQUARE_VENDOR_ID]?.isNotEmpty() == true) {
          refreshPermissionForConnectedSquareReaders()
        }
      }
    }

    // Start sends false and stopDelayed sends true. Each value cancels any pending stop, and true
    // schedules a new one, so a start within DELAYED_STOP_DELAY_TIME of stopDelayed keeps the
    // discoverer running. Because the channel is conflated, only the latest value is acted on.
    scope.launch {
      var stopJob: Job? = null
      for (stop in stopControl) {
        // On start or attempted stop, cancel any previously scheduled stops.
        stopJob?.cancel()
        if (stop) {
          stopJob = launch {
            delay(DELAYED_STOP_DELAY_TIME)
            stop()
          }
        }
      }
    }
  }

  override fun onExitScope() {
    super.onExitScope()
  }

  override fun start() {
    stopControl.trySend(false)
    attachBroadcastReceivers()
    scheduleSearchForUsbDevices()
    refreshRequests.trySend(Unit)
  }

  override fun stopDelayed() {
    stopControl.trySend(true)
  }

  override fun stop() {
    removeBroadcastReceivers()

    // Every tracked device is reported unavailable and then cleared, so the next start reports
    // them again.
    for (usbDevice in usbDevices) {
      for (deviceListener in getDeviceListeners(usbDevice.vendorId)) {
        deviceListener.deviceUnavailable(usbDevice)
      }
    }
    usbDevices.clear()
  }

  override fun setDeviceListenerForVendorId(
    vendorId: Int,
    deviceListener: DeviceListener
  ) {
    val currentDeviceListeners = deviceListeners.getOrPut(vendorId) { setOf() }
    // The set is replaced rather than mutated, so a set already returned by getDeviceListeners
    // stays unchanged while it is being iterated.
    deviceListeners[vendorId] = currentDeviceListeners + deviceListener

    // In case this is a newly set device listener, schedule another search for devices.
    if (broadcastReceivers.isNotEmpty()) {
      scheduleSearchForUsbDevices()
    }
  }

  override fun removeDeviceListenerForVendorId(
    vendorId: Int,
    deviceListener: DeviceListener
  ) {
    deviceListeners[vendorId]
      ?.let { deviceListeners[vendorId] = it - deviceListener }
  }

  override fun scheduleSearchForUsbDevices() {
    searchRequests.trySend(Unit)
  }

  /**
   * Requests permission again for connected Square readers that aren't supported R42 devices
   * and haven't been denied permission.
   */
  override suspend fun refreshPermissionForConnectedSquareReaders() {
    val devices = withContext(ioContext) { usbManager.deviceList }
    // Devices lacking permission are included here so they can be asked again; devices already
    // denied are then filtered out.
    findDevices(devices, SQUARE_VENDOR_ID, true)
      .filterNot { it.usbDevice.isSupportedR42() }
      .filterNot { deniedDevices.contains(it) }
      .forEach(::requestPermission)
  }

  private fun searchForUsbDevices(usbDevices: Map<String, UsbDevice>) {
    // A registered receiver marks the discoverer as started. Searches requested while stopped are
    // dropped.
    if (broadcastReceivers.isNotEmpty()) {
      // Denial records are kept only for devices still attached, matched by device name. Once a
      // device is unplugged, its denial is forgotten.
      deniedDevices.retainAll {
        (it.deviceName in usbDevices.keys)
      }

      // Only vendor ids that have a listener are searched, and devices without permission are
      // excluded.
      val availableUsbDevices = deviceListeners.keys.flatMap {
        findDevices(usbDevices, it)
      }

      // Remove devices that are no longer available and notify
      for (usbDevice in (this.usbDevices - availableUsbDevices.toSet())) {
        for (deviceListener in getDeviceListeners(usbDevice.vendorId)) {
          deviceListener.deviceUnavailable(usbDevice)
        }
        this.usbDevices.remove(usbDevice)
      }

      // Add
      for (usbDevice in availableUsbDevices - this.usbDevices) {
        // Supported R42 devices are reported to listeners for Square's vendor id and tracked at once.
        // Other devices get a permission request instead, and PermissionReceiver tracks them only
        // after a grant.
        if (usbDevice.isSupportedR42()) {
          for (deviceListener in getDeviceListeners(SQUARE_VENDOR_ID)) {
            deviceListener.deviceAvailable(usbDevice)
          }
          this.usbDevices.add(usbDevice)
        } else {
          requestPermission(usbDevice)
        }
      }
    }
  }

  private fun findDevices(
    usbDevices: Map<String, UsbDevice>,
    vendorId: Int,
    includeDeniedDevices: Boolean = false
  ): List<UsbDeviceInfo> = usbDevices
    .values
    .filter { it.vendorId == vendorId }
    .filter { it.productId != T3A_SPE_PID }
    .map { it.toDeviceInfoBeforePermission() }
    .filter { includeDeniedDevices || usbManager.hasPermission(it.usbDevice) }

  internal fun addDevice(usbDeviceInfo: UsbDeviceInfo) {
    usbDevices.add(usbDeviceInfo)
  }

  private fun requestPermission(usbDevice: UsbDeviceInfo) {
    // The intent is limited to this app's package so that only this receiver handles the result.
    val permissionIntent: Intent = Intent(PERMISSION_ACTION).setPackage(context.packageName)
    usbManager.requestPermission(
        usbDevice.usbDevice,
        PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntents.FLAG_MUTABLE_SUPPORT)
    )
  }

  private fun attachBroadcastReceivers() {
    // Registration happens at most once, so repeated start calls don't register duplicate
    // receivers.
    if (broadcastReceivers.isNotEmpty()) return
    PermissionReceiver()
        .let { receiver ->
          Contexts.safeRegisterReceiver(context, receiver, IntentFilter(PERMISSION_ACTION))
          broadcastReceivers.add(receiver)
        }
    DeviceChangedReceiver()
        .let { receiver ->
          val filter = IntentFilter(ACTION_USB_DEVICE_ATTACHED)
          filter.addAction(ACTION_USB_DEVICE_DETACHED)
          Contexts.safeRegisterReceiver(context, receiver, filter)
          broadcastReceivers.add(receiver)
        }
  }

  private fun removeBroadcastReceivers() {
    for (receiver in broadcastReceivers) {
      context.unregisterReceiver(receiver)
    }
    broadcastReceivers.clear()
  }

  private fun Intent.getDevice(): UsbDevice? = getParcelableExtra(
      EXTRA_DEVICE
  )

  private fun getDeviceListeners(vendorId: Int): Set<DeviceListener> =
    deviceListeners[vendorId] ?: setOf()

  inner class PermissionReceiver : BroadcastReceiver() {
    override fun onReceive(
      context: Context,
      intent: Intent
    ) {
      // Broadcasts without a device extra are ignored.
      val usbDevice =
        intent.getDevice() ?: return
      val deviceListeners = getDeviceListeners(usbDevice.vendorId)
      val usbDeviceInfo = usbDevice.toDeviceInfoBeforePermission()

      // A grant must be both reported in the extra and confirmed by hasPermission. Anything else
      // is treated as a denial.
      if (intent.getBooleanExtra(
              EXTRA_PERMISSION_GRANTED, false
          ) && usbManager.hasPermission(usbDevice)
      ) {
        deniedDevices.remove(usbDeviceInfo)
        // Connecting with permission, notify
        if (!usbDevices.contains(usbDeviceInfo)) {
          val deviceInfo = usbDevice.toDeviceInfo()
          for (deviceListener in deviceListeners) {
            deviceListener.deviceAvailable(deviceInfo)
          }
          usbDevices.add(deviceInfo)
        }
      } else {
        // Denied permission, notify
        deniedDevices.add(usbDeviceInfo)
        // Listeners are told the device is unavailable only if it was previously reported as
        // available; it stops being tracked, so a later grant reports it again.
        if (usbDevices.remove(usbDeviceInfo)) {
          for (deviceListener in deviceListeners) {
            deviceListener.deviceUnavailable(usbDeviceInfo)
          }
        }
      }
    }
  }

  inner class DeviceChangedReceiver : BroadcastReceiver() {
    override fun onReceive(
      context: Context,
      intent: Intent
    ) {
      postUsbDeviceChangedEvent(intent.action == ACTION_USB_DEVICE_ATTACHED)
    }
  }

  internal fun postUsbDeviceChangedEvent(attached: Boolean) {
    usbDeviceChangedEvent.tryEmit(UsbDevicesChangedEvent(attached))
  }

  companion object {
    /** Product id of the T3A speaker, which is excluded from discovery. */
    internal val T3A_SPE_PID = 0xA150
  }
}
