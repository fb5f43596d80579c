/*
 * Produces one key-status result for a workflow worker that checks and, when needed, provisions
 * encryption keys. After waiting `delayBeforeFetch`, it reads a feature flag that decides whether
 * PIN keys are needed alongside PAN keys. It provisions when any required key is invalid or
 * `forceFetch` is set, then measures how long until the earliest required key expires. It emits
 * `KeyReady`, `KeyExpired`, or an error state, and the whole flow runs on the supplied coroutine
 * context.
 */
package com.squareup.posencryption

import com.squareup.featureflags.FeatureFlagsClient
import com.squareup.posencryption.HieroglyphKeyFetchWorkerState.KeyError.KeyExpired
import com.squareup.posencryption.HieroglyphKeyFetchWorkerState.KeyError.KeyFetchDenied
import com.squareup.posencryption.HieroglyphKeyFetchWorkerState.KeyError.KeyFetchError
import com.squareup.posencryption.HieroglyphKeyFetchWorkerState.KeyError.UnrecoverableKeyFetchError
import com.squareup.posencryption.HieroglyphKeyFetchWorkerState.KeyReady
import com.squareup.posencryption.HieroglyphKeyProvider.KEY_TYPE.HMAC_PAN_KEY
import com.squareup.posencryption.HieroglyphKeyProvider.KEY_TYPE.HMAC_PIN_KEY
import com.squareup.posencryption.HieroglyphKeyProvider.KEY_TYPE.PAN_KEY
import com.squareup.posencryption.HieroglyphKeyProvider.KEY_TYPE.PIN_KEY
import com.squareup.posencryption.RealHieroglyphKeyProvider.BackendDenyException
import com.squareup.posencryption.RealHieroglyphKeyProvider.Companion.DEFAULT_KEYTYPE_LIST
import com.squareup.posencryption.RealHieroglyphKeyProvider.Companion.KEYTYPE_LIST_WITHOUT_PIN
import com.squareup.workflow1.Worker
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runInterruptible
import logcat.LogPriority
import logcat.logcat

internal class HieroglyphKeyFetchWorker(
    val forceFetch: Boolean,
    val retryCount: Int,
    val delayBeforeFetch: Long,
    val hieroglyphKeyProvider: HieroglyphKeyProvider,
    val featureFlagsClient: FeatureFlagsClient,
    private val coroutineContext: CoroutineContext
) : Worker<HieroglyphKeyFetchWorkerState> {
  override fun run(): Flow<HieroglyphKeyFetchWorkerState> = flow {
    delay(delayBeforeFetch)

    // A `retryCount` of 4 or more stops here with an unrecoverable error, before the provider is
    // called; a count of 3 still tries.
    if (retryCount >= 4) {
      emit(UnrecoverableKeyFetchError)
      return@flow
    }

    try {
      val pinRequired = featureFlagsClient.latest(HieroglyphKeyScopeRuleFlag).value
      if (!validKeys(pinRequired) || forceFetch) {
        // `runInterruptible` lets cancellation of the collecting coroutine interrupt the thread
        // running this provisioning call.
        runInterruptible {
          hieroglyphKeyProvider.provisionIpekKey(getKeyTypeList(pinRequired), forceFetch)
        }
      }

      val currentTime = System.currentTimeMillis()
      // Providing a buffer of 2 hours
      val requiredExpiryTime = earliestExpiration(pinRequired) - TimeUnit.HOURS.toMillis(2)

      // Suppose the earliest key expires in 3 hours. The 2-hour buffer leaves 1 hour, so the wait
      // is 3,600,000 ms. Past expiries clamp to 0 and emit `KeyExpired`.
      val timeUntilExpiration = max(requiredExpiryTime - currentTime, 0L)
      if (timeUntilExpiration <= 0) {
        emit(KeyExpired)
        return@flow
      }
      logcat(LogPriority.DEBUG) { "Key is ready and will expire in ${timeUntilExpiration / 1000} seconds" }
      emit(KeyReady(timeUntilExpiration))
    } catch (ex: Exception) {
      when (ex) {
        is BackendDenyException -> {
          // Denied only with a non-empty title and description, otherwise a generic fetch error
          ex.localizedTitle?.takeIf { it.isNotEmpty() }?.let {
            // If the title is present but the description is null or empty, this inner `let`
            // yields null, so the outer `let` does too and the elvis emits `KeyFetchError`. `emit`
            // returns `Unit`, which is non-null, so a successful denial never also emits the
            // error.
            ex.localizedDescription?.takeIf { it.isNotEmpty() }?.let {
              emit(
                  KeyFetchDenied(
                      uxHint = ex.uxHint,
                      localizedTitle = ex.localizedTitle,
                      localizedDescription = ex.localizedDescription
                  )
              )
            }
          } ?: emit(KeyFetchError)
        }
        else -> {
          // Any other exception, including one from the flag client or the provider, becomes a
          // generic fetch error.
          logcat(LogPriority.DEBUG) { "Error fetching ECR key $ex" }
          emit(KeyFetchError)
        }
      }
    }
  }
      .flowOn(coroutineContext)

  /**
   * A key with no expiration counts as 0. That makes the minimum 0, so the caller ends up
   * reporting `KeyExpired`.
   */
  private fun earliestExpiration(pinRequired: Boolean): Long {
    val panExpiration =
      min(
          hieroglyphKeyProvider.getKeyExpiration(PAN_KEY) ?: 0L,
          hieroglyphKeyProvider.getKeyExpiration(HMAC_PAN_KEY) ?: 0L
      )

    return if (pinRequired) {
      min(
          min(
              hieroglyphKeyProvider.getKeyExpiration(PIN_KEY) ?: 0L,
              hieroglyphKeyProvider.getKeyExpiration(HMAC_PIN_KEY) ?: 0L
          ), panExpiration
      )
    } else {
      panExpiration
    }
  }

  /**
   * Requires all four keys when PIN is needed, and only the two PAN keys otherwise.
   */
  private fun validKeys(pinRequired: Boolean): Boolean {
    return if (pinRequired) {
      hieroglyphKeyProvider.hasValidKey(PIN_KEY) &&
          hieroglyphKeyProvider.hasValidKey(HMAC_PIN_KEY) &&
          hieroglyphKeyProvider.hasValidKey(PAN_KEY) &&
          hieroglyphKeyProvider.hasValidKey(HMAC_PAN_KEY)
    } else {
      hieroglyphKeyProvider.hasValidKey(PAN_KEY) &&
          hieroglyphKeyProvider.hasValidKey(HMAC_PAN_KEY)
    }
  }

  private fun getKeyTypeList(pinRequired: Boolean): List<HieroglyphKeyProvider.KEY_TYPE> =
    if (pinRequired) DEFAULT_KEYTYPE_LIST else KEYTYPE_LIST_WITHOUT_PIN

  /**
   * Only these three values are compared; the provider, flags client and context are ignored. A
   * new instance with matching values counts as the same work, so the running fetch keeps going.
   */
  override fun doesSameWorkAs(otherWorker: Worker<*>) =
    otherWorker is HieroglyphKeyFetchWorker &&
        forceFetch == otherWorker.forceFetch &&
        retryCount == otherWorker.retryCount &&
        delayBeforeFetch == otherWorker.delayBeforeFetch
}
