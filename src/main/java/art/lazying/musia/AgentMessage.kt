/*
 * Serializable chat turn: a role string and its content, collected as history in AgentRequest.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class AgentMessage(
    val role: String,
    val content: String,
)
