/*
 * Serializable record holding an attempt string, a URL and an expiry value.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class NativeStart(
    val attempt: String,
    val url: String,
    val expiresIn: Long
)
