package com.squareup.featureflags

/** A flag with its [key] and the [default] value it has until one is set. */
abstract class FeatureFlag<T>(val key: String, val default: T)

abstract class BooleanFeatureFlag(key: String, default: Boolean = false) : FeatureFlag<Boolean>(key, default)

data class FeatureFlagValue<T>(val flag: FeatureFlag<T>, val value: T)

/** Holds the flags' current values in memory. */
class FeatureFlagsClient {
  private val values = mutableMapOf<String, Any?>()

  @Suppress("UNCHECKED_CAST")
  fun <T> latest(flag: FeatureFlag<T>): FeatureFlagValue<T> =
    FeatureFlagValue(flag, if (flag.key in values) values[flag.key] as T else flag.default)

  fun <T> set(flag: FeatureFlag<T>, value: T) {
    values[flag.key] = value
  }
}

fun FeatureFlagsClient.isEnabled(flag: FeatureFlag<Boolean>): Boolean = latest(flag).value
