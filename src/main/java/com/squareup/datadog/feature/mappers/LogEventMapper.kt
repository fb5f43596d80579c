/*
 * Adds the global context attributes and the screen owner to every log event, then may drop the
 * event by a sample rate looked up from its "eventClassName" property. The rates come from a
 * feature-flag map that is read once, on first use. Events with no class name, or with no rate for
 * that class, pass through unchanged.
 */
package com.squareup.datadog.feature.mappers

import com.datadog.android.event.EventMapper
import com.datadog.android.log.model.LogEvent
import com.squareup.datadog.DatadogAttributes
import com.squareup.datadog.featureflags.DatadogFeatureFlagsProvider
import dev.zacsweers.metro.Inject
import kotlin.random.Random

@Inject
class LogEventMapper(
    private val datadogAttributes: DatadogAttributes,
    private val featureFlagsProvider: DatadogFeatureFlagsProvider,
) : EventMapper<LogEvent> {

    /**
     * The map is read lazily on the first mapped event and kept after that, so later flag changes
     * are not seen.
     */
    private val sampleRateValues: Map<String, Double> by lazy { featureFlagsProvider.sampleRateValuesMap.value }

    override fun map(event: LogEvent): LogEvent? {
        event.additionalProperties.putAll(datadogAttributes.globalAttributesWithContextNamespace)
        event.additionalProperties["context.screen-owner"] = datadogAttributes.screenOwner

        // A class name that is not a String finds no rate, so the event is kept.
        event.additionalProperties["eventClassName"]?.let {
            val className = it as? String
            val sampleRate = className?.let { name -> sampleRateValues[name] }
            sampleRate?.let { rate ->
                when {
                    rate == 1.0 -> return event
                    rate == 0.0 -> return null
                    else ->
                        return if (Random.nextDouble(1.0) <= rate) {
                            event
                        } else {
                            null
                        }
                }
            }
        }
        return event
    }
}
