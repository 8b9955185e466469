/*
 * Serializable value holding a session token, its owner and a Long expiry.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class CreatorSession(
    val token: String,
    val owner: String,
    val expiresAt: Long
)
