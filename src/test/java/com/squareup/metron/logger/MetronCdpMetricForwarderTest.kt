/*
 * Runs MetronCdpMetricForwarder end to end. Metrics forwarded through LogForwarder reach a
 * CdpBackend through CdpLogdriver as Screen or Track messages. The entity depends on whether the
 * token lambda returns a merchant token, and traits come from set. The forwarder works between
 * scope.register and scope.destroy. The metronCdpMapMigration flag changes how attributes are
 * copied, which shows in the expected messages.
 */
package com.squareup.metron.logger

import com.google.gson.Gson
import com.squareup.cdp.CdpBackend
import com.squareup.cdp.CdpLogdriver
import com.squareup.cdp.messages.CdpEntity
import com.squareup.cdp.messages.CdpMessage
import com.squareup.metron.events.Metric
import com.squareup.metron.events.MetricType
import com.squareup.metron.featureflags.MetronFeatureFlagProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import mortar.MortarScope
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class MetronCdpMetricForwarderTest {
  @Test fun forwardsScreenAndTrackMetricsForMerchantAndAnonymous() = runTest {
    // The unconfined dispatcher shares the test scheduler and is also installed as Main, so
    // advanceUntilIdle runs all of the forwarder's coroutines.
    val dispatcher = UnconfinedTestDispatcher(testScheduler)
    Dispatchers.setMain(dispatcher)
    val backend = CdpBackend()
    val logs = LogForwarder()
    val flags = MetronFeatureFlagProvider()
    // The lambda reads this var at each call, so setting it to null later makes the following
    // metrics anonymous.
    var token: String? = "M-1"
    val forwarder = MetronCdpMetricForwarder({ token }, dispatcher, Gson(), logs, CdpLogdriver(backend), flags)
    val scope = MortarScope()
    scope.register(forwarder)
    forwarder.set("country", "US")

    // Flag off: the whole metric goes through a JSON round trip, so numbers become Doubles.
    logs.forward(Metric("Checkout", MetricType.SCREEN, mapOf("items" to 2)))
    // A value that is not a Metric produces no message in the expected list.
    logs.forward("not a metric")
    token = null
    // With the flag on, attributes keep their types: 3 stays an Int, 3e10 becomes the Long
    // 30000000000, and nested maps and lists keep their nulls. The CdpCompat name "Tapped Pay"
    // replaces "tap" as the event name.
    flags.metronCdpMapMigration.value = true
    val attributes = mapOf(
      "count" to 3,
      "big" to 3e10,
      "ratio" to 0.5,
      "card" to mapOf("brand" to "VISA", "tags" to listOf(true, null, "x")),
    )
    logs.forward(Metric("tap", MetricType.ACTION, attributes, Metric.CdpCompat("Tapped Pay")))
    advanceUntilIdle()
    scope.destroy()
    Dispatchers.resetMain()

    // Both messages carry the country trait, which was set before any metric was forwarded.
    val traits = mapOf("country" to "US")
    assertEquals(
      listOf(
        CdpMessage.Screen(
          CdpEntity("merchant", "M-1", traits),
          "Checkout",
          mapOf("name" to "Checkout", "type" to "SCREEN", "attributes" to mapOf("items" to 2.0)),
        ),
        CdpMessage.Track(
          CdpEntity("anonymous_visitor", null, traits),
          "Tapped Pay",
          mapOf(
            "count" to 3,
            "big" to 30_000_000_000L,
            "ratio" to 0.5,
            "card" to mapOf("brand" to "VISA", "tags" to listOf(true, null, "x")),
          ),
        ),
      ),
      backend.messages,
    )
  }
}
