package com.squareup.blecoroutines

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import com.squareup.blecoroutines.DelegatingGattCallback.CallbackData
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Hands the callbacks of one `BluetoothGatt` (connected with [callback]) to whoever waits for them: the one
 * GATT operation in flight, the subscribers of a characteristic, or [onDisconnection].
 */
class GattCallbackBroker {
  val callback: DelegatingGattCallback = DelegatingGattCallback(::onCallback)

  private val disconnection = CompletableDeferred<Int>()
  val onDisconnection: Deferred<Int> get() = disconnection

  private class Waiter(val type: Class<*>, val result: CompletableDeferred<CallbackData>)

  /** The stack runs one operation at a time, so operations take turns. */
  private val operations = Mutex()

  @Volatile private var waiter: Waiter? = null

  private val subscriptions =
    ConcurrentHashMap<UUID, CopyOnWriteArrayList<SendChannel<BluetoothGattCharacteristic>>>()

  /** Runs [block], which starts an operation, and returns the callback of type [T] that ends it. */
  suspend inline fun <reified T : CallbackData> runAndWaitForCallback(noinline block: () -> Unit): T =
    runAndWaitForCallback(T::class.java, block)

  @PublishedApi
  internal suspend fun <T : CallbackData> runAndWaitForCallback(type: Class<T>, block: () -> Unit): T =
    operations.withLock {
      // Armed before the block runs: the stack may call back before the block returns.
      val result = CompletableDeferred<CallbackData>()
      waiter = Waiter(type, result)
      try {
        block()
        type.cast(result.await())
      } finally {
        waiter = null
      }
    }

  /** [channel] receives each change of the characteristic [uuid] until it is closed or the device disconnects. */
  fun addSubscription(uuid: UUID, channel: SendChannel<BluetoothGattCharacteristic>) {
    subscriptions.getOrPut(uuid) { CopyOnWriteArrayList() }.add(channel)
  }

  private fun onCallback(data: CallbackData) {
    when (data) {
      is CallbackData.OnCharacteristicChanged -> subscriptions[data.characteristic.uuid]?.let { channels ->
        channels.removeAll { it.trySend(data.characteristic).isClosed }
      }
      is CallbackData.OnConnectionStateChange -> if (data.newState == BluetoothProfile.STATE_DISCONNECTED) {
        disconnection.complete(data.status)
        subscriptions.values.forEach { channels -> channels.forEach { it.close() } }
        subscriptions.clear()
      }
      else -> waiter?.takeIf { it.type.isInstance(data) }?.result?.complete(data)
    }
  }
}
