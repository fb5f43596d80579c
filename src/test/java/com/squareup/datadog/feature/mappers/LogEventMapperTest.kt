/*
 * Checks LogEventMapper, which writes global attributes and the screen owner into Datadog log
 * events. It also keeps, drops or samples events by a per-class rate taken from feature flags.
 * Each test builds a LogEvent whose additional properties hold eventClassName only when one is
 * given.
 */
package com.squareup.datadog.feature.mappers

import com.datadog.android.log.model.LogEvent
import com.squareup.datadog.DatadogAttributes
import com.squareup.datadog.featureflags.DatadogFeatureFlagsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: kotlin.random.Random reads android.os.Build, which fails outside it.
@RunWith(RobolectricTestRunner::class)
class LogEventMapperTest {
  private val attributes = DatadogAttributes()
  private val flags = DatadogFeatureFlagsProvider()
  private val mapper = LogEventMapper(attributes, flags)

  /**
   * The positional arguments fill the event's required fields. Only the final
   * additional-properties map varies, and it is mutable because the mapper writes into it in
   * place.
   */
  private fun event(className: Any?) = LogEvent(
    LogEvent.LogEventDevice(),
    LogEvent.Os("Android", "15", null, "15"),
    LogEvent.Status.INFO,
    "pos",
    "Card inserted",
    "2024-01-01T00:00:00Z",
    LogEvent.Logger("main", null, "3.13.1"),
    LogEvent.Dd(LogEvent.DdDevice("arm64")),
    null, null, null, null, null, null,
    "env:test",
    if (className == null) mutableMapOf() else mutableMapOf("eventClassName" to className),
  )

  @Test fun addsGlobalAttributesAndScreenOwner() {
    attributes.putGlobalAttribute("reader", "R12")
    attributes.screenOwner = "payments"
    val event = event(className = null)

    // The mapper returns the same event instance, changed in place, rather than a copy.
    assertSame(event, mapper.map(event))
    // Global attribute keys gain a "context." prefix, and the screen owner is stored under
    // context.screen-owner.
    assertEquals(
      mapOf("context.reader" to "R12", "context.screen-owner" to "payments"),
      event.additionalProperties,
    )
  }

  @Test fun keepsDropsOrSamplesByClassName() {
    flags.sampleRateValuesMap.value = mapOf("Keep" to 1.0, "Drop" to 0.0, "Half" to 0.5)

    assertEquals("Keep", mapper.map(event("Keep"))?.additionalProperties?.get("eventClassName"))
    assertNull(mapper.map(event("Drop")))
    // No rate, or a class name that is no String: kept.
    listOf("Unknown", 42).forEach { assertEquals(it, mapper.map(event(it))?.additionalProperties?.get("eventClassName")) }
    // At rate 0.5, 2000 events keep about 1000. The 800..1200 band is wide enough that random
    // sampling rarely fails the test.
    val kept = (1..2000).count { mapper.map(event("Half")) != null }
    assertTrue("$kept of 2000", kept in 800..1200)
    // The rates were read once: a later change is not seen.
    flags.sampleRateValuesMap.value = mapOf("Drop" to 1.0)
    assertNull(mapper.map(event("Drop")))
  }
}
