/*
 * Holds an attempt string, its verifier and an expiry value, serializable via
 * kotlinx.serialization.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class NativeAttempt(val attempt: String, val verifier: String, val expiresAt: Long)
