package com.squareup.metron.featureflags

import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import kotlinx.coroutines.flow.MutableStateFlow

/** The flag values that steer Metron, as last received. */
@SingleIn(AppScope::class)
@Inject
class MetronFeatureFlagProvider {
  /** Whether metrics reach the CDP as their converted attributes rather than as a JSON round trip. */
  val metronCdpMapMigration = MutableStateFlow(false)
}
