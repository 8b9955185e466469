/*
 * Serializable pair of a token string and its expiry value.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class NativeToken(
    val token: String,
    val expiresIn: Long
)
