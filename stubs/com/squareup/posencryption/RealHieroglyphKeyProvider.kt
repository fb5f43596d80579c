// Stand-in for the provider that provisions card-encryption keys from the key server: an in-memory key server that keeps what it provisioned.
package com.squareup.posencryption

import com.squareup.posencryption.HieroglyphKeyProvider.KEY_TYPE
import com.squareup.posencryption.HieroglyphKeyProvider.KEY_TYPE.HMAC_PAN_KEY
import com.squareup.posencryption.HieroglyphKeyProvider.KEY_TYPE.HMAC_PIN_KEY
import com.squareup.posencryption.HieroglyphKeyProvider.KEY_TYPE.PAN_KEY
import com.squareup.posencryption.HieroglyphKeyProvider.KEY_TYPE.PIN_KEY

class RealHieroglyphKeyProvider(
  /** How long a key the server provisions stays valid. */
  private val keyLifetimeMillis: Long,
) : HieroglyphKeyProvider {
  /** The server refused to provision keys for this device or merchant. */
  class BackendDenyException(
    val uxHint: String?,
    val localizedTitle: String?,
    val localizedDescription: String?,
  ) : Exception("Key provisioning denied: $localizedTitle")

  /** What the server answers the next provisioning calls with instead of keys, while set. */
  var failure: Exception? = null

  /** The key types of each provisioning call the server received. */
  val provisionRequests = mutableListOf<List<KEY_TYPE>>()

  private val expirations = mutableMapOf<KEY_TYPE, Long>()

  override fun provisionIpekKey(keyTypes: List<KEY_TYPE>, forceFetch: Boolean) {
    provisionRequests += keyTypes
    failure?.let { throw it }
    val expiration = System.currentTimeMillis() + keyLifetimeMillis
    keyTypes.forEach { expirations[it] = expiration }
  }

  override fun getKeyExpiration(keyType: KEY_TYPE): Long? = expirations[keyType]

  override fun hasValidKey(keyType: KEY_TYPE): Boolean = (expirations[keyType] ?: 0L) > System.currentTimeMillis()

  companion object {
    val DEFAULT_KEYTYPE_LIST = listOf(PIN_KEY, PAN_KEY, HMAC_PIN_KEY, HMAC_PAN_KEY)
    val KEYTYPE_LIST_WITHOUT_PIN = listOf(PAN_KEY, HMAC_PAN_KEY)
  }
}
