package com.squareup.datadog.featureflags

import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import kotlinx.coroutines.flow.MutableStateFlow

/** The flag values that steer Datadog logging, as last received. */
@SingleIn(AppScope::class)
@Inject
class DatadogFeatureFlagsProvider {
  /** The share of log events kept, by event class name: 1.0 keeps all, 0.0 drops all. */
  val sampleRateValuesMap = MutableStateFlow<Map<String, Double>>(emptyMap())
}
