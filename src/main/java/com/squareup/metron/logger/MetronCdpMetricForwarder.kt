/*
 * Turns each Metric emitted on the log forwarder's stream into a CDP screen or track message and
 * sends it through the CDP log driver. Collection starts when the Mortar scope is entered and runs
 * on the computation context. Traits written through set are kept in a lock-guarded map, and a
 * snapshot of them goes into the entity of each message built afterwards, so a trait update only
 * affects later metrics. A feature flag chooses whether properties come from a Gson round trip of
 * the whole metric or from its attributes unwrapped out of Gson tree types.
 */
package com.squareup.metron.logger

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import com.squareup.cdp.CdpLogdriver
import com.squareup.cdp.CdpTraitUpdater
import com.squareup.cdp.messages.CdpEntity
import com.squareup.cdp.messages.CdpMessage
import com.squareup.dagger.ContributesMultibindingScoped
import com.squareup.gson.SimpleGson
import com.squareup.metron.events.Metric
import com.squareup.metron.events.MetricType
import com.squareup.metron.featureflags.MetronFeatureFlagProvider
import com.squareup.mortar.asCoroutineScope
import com.squareup.thread.Computation
import com.squareup.user.MaybeMerchantToken
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.ContributesBinding
import dev.zacsweers.metro.SingleIn
import dev.zacsweers.metro.binding
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import mortar.MortarScope
import mortar.Scoped

@ContributesMultibindingScoped(AppScope::class)
@ContributesBinding(AppScope::class, binding<CdpTraitUpdater>())
@SingleIn(AppScope::class)
public class MetronCdpMetricForwarder(
  @MaybeMerchantToken private val merchantToken: () -> String?,
  @Computation private val computation: CoroutineContext,
  @SimpleGson private val gson: Gson,
  private val logForwarder: LogForwarder,
  private val cdpLogDriver: CdpLogdriver,
  private val featureFlagProvider: MetronFeatureFlagProvider,
) : Scoped, CdpTraitUpdater {
  // Guards [mutableCdpTraits] against concurrent access.
  private val cdpTraitUpdateLock = Any()
  /**
   * Written only by set and read only as a copy taken under the lock.
   */
  private val mutableCdpTraits = mutableMapOf<String, Any?>()

  public override fun onEnterScope(scope: MortarScope) {
    scope.asCoroutineScope().launch {
      logForwarder.logs
        .filterIsInstance<Metric>()
        .onEach { event ->
          val message = createCdpMessageFromMetricEvent(event)
          // Each metric is sent on its own, as a one-element list.
          cdpLogDriver.sendMessages(listOf(message))
        }
        .flowOn(computation)
        .collect()
    }
  }

  private suspend fun createCdpMessageFromMetricEvent(metric: Metric): CdpMessage {
    return withContext(computation) {
      val token = merchantToken()
      // The copy gives each entity a stable snapshot, so a concurrent set cannot change the traits
      // while the message holds them.
      val traits = synchronized(cdpTraitUpdateLock) {
        mutableCdpTraits.toMap()
      }
      val entity = if (token != null) {
        CdpEntity.ofType("merchant", token, traits)
      } else {
        CdpEntity.ofAnonymousType(
          name = "anonymous_visitor",
          traits = traits
        )
      }
      // With the migration flag off, the metric is serialized to JSON and parsed back as a map, so
      // Gson's parsing decides the value types.
      val properties = if (!featureFlagProvider.metronCdpMapMigration.value) {
        val json = gson.toJson(metric)
        gson.fromJson<Map<String, Any?>>(json, object : TypeToken<Map<String, Any?>>() {}.type)
      } else {
        convertGsonMapToKotlin(metric.buildAttributes(gson))
      }
      // Only SCREEN metrics become Screen messages; every other type becomes Track. The name falls
      // back to metric.name when cdpCompat or its eventName is null.
      when (metric.type) {
        MetricType.SCREEN -> CdpMessage.Screen(
          entity = entity,
          name = metric.cdpCompat?.eventName ?: metric.name,
          properties = properties,
        )
        else -> CdpMessage.Track(
          entity = entity,
          name = metric.cdpCompat?.eventName ?: metric.name,
          properties = properties,
        )
      }
    }
  }

  public override fun set(
    key: String,
    value: String,
  ) {
    synchronized(cdpTraitUpdateLock) {
      mutableCdpTraits[key] = value
    }
  }

  /**
   * The new LinkedHashMap keeps the input's key order, and each value is converted recursively.
   */
  internal fun convertGsonMapToKotlin(map: Map<String, Any?>): Map<String, Any?> {
    return LinkedHashMap<String, Any?>().apply {
      for ((key, value) in map) {
        this[key] = convertGsonValue(value)
      }
    }
  }

  /**
   * Gson nodes are unwrapped into plain Kotlin values, recursing through objects, arrays, maps and
   * iterables; any other value, such as a plain String, is returned unchanged.
   */
  internal fun convertGsonValue(value: Any?): Any? {
    return when (value) {
      null, is JsonNull -> null
      is JsonPrimitive -> value.toKotlinValue()
      is JsonObject -> {
        convertGsonMapToKotlin(
          value.entrySet()
            .associate { (key, element) -> key to element }
        )
      }
      is JsonArray -> value.map(::convertGsonValue)
      is Map<*, *> -> {
        LinkedHashMap<String, Any?>().apply {
          for ((key, entryValue) in value) {
            // A non-String key, as in mapOf(1 to "a"), throws IllegalArgumentException and aborts
            // the whole conversion.
            val stringKey = key as? String
              ?: throw IllegalArgumentException("Only string keys are supported in maps.")
            put(stringKey, convertGsonValue(entryValue))
          }
        }
      }
      is Iterable<*> -> value.map(::convertGsonValue)
      else -> value
    }
  }

  private fun JsonPrimitive.toKotlinValue(): Any {
    return when {
      isBoolean -> asBoolean
      isNumber -> {
        val number = asNumber
        val doubleValue = number.toDouble()
        // The whole-number test runs on the double value, so 3.0 becomes the Int 3, 3000000000
        // becomes a Long, and 2.5 stays a Double.
        if (doubleValue % 1 == 0.0) {
          // Whole numbers outside the Int range keep their value as a Long.
          if (doubleValue >= Int.MIN_VALUE && doubleValue <= Int.MAX_VALUE) {
            number.toInt()
          } else {
            number.toLong()
          }
        } else {
          doubleValue
        }
      }
      isString -> asString
      else -> toString()
    }
  }
}
