/*
 * Serializable request that bundles a message, a SongBrief and earlier AgentMessage turns; input
 * without a history field decodes with an empty list.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class AgentRequest(
    val message: String,
    val brief: SongBrief,
    val history: List<AgentMessage> = emptyList(),
)
