/*
 * Serializable wrapper whose account stays null when the input omits it.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class CreatorMe(
    val account: CreatorAccount? = null,
)
