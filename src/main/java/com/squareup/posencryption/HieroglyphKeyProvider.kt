package com.squareup.posencryption

/** Holds the keys that encrypt card data (PAN) and PINs on this device, provisioned by the key server. */
interface HieroglyphKeyProvider {
  @Suppress("ClassName")
  enum class KEY_TYPE { PIN_KEY, PAN_KEY, HMAC_PIN_KEY, HMAC_PAN_KEY }

  /** Blocks while the key server provisions [keyTypes]; throws when it fails or denies. */
  fun provisionIpekKey(keyTypes: List<KEY_TYPE>, forceFetch: Boolean)

  /** When the key expires, in epoch milliseconds; null without a key. */
  fun getKeyExpiration(keyType: KEY_TYPE): Long?

  fun hasValidKey(keyType: KEY_TYPE): Boolean
}
