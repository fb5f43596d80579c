package com.squareup.posencryption

import com.squareup.featureflags.BooleanFeatureFlag

/** Whether PIN keys are required besides PAN keys. */
object HieroglyphKeyScopeRuleFlag : BooleanFeatureFlag("hieroglyph-key-scope-rule")

sealed class HieroglyphKeyFetchWorkerState {
  /** Keys are ready for [timeUntilExpiration] ms, less a safety buffer. */
  data class KeyReady(val timeUntilExpiration: Long) : HieroglyphKeyFetchWorkerState()

  sealed class KeyError : HieroglyphKeyFetchWorkerState() {
    object KeyExpired : KeyError()
    object KeyFetchError : KeyError()
    object UnrecoverableKeyFetchError : KeyError()

    data class KeyFetchDenied(
      val uxHint: String?,
      val localizedTitle: String,
      val localizedDescription: String,
    ) : KeyError()
  }
}
