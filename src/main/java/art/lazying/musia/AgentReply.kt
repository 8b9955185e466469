/*
 * Serializable reply that pairs a message string with a SongBrief value.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class AgentReply(
    val message: String,
    val brief: SongBrief,
)
