/*
 * Serializable timed text span whose start and end bounds surround the text; the language falls
 * back to a fixed default when omitted.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class CreatorLine(
    val start: Double,
    val end: Double,
    val text: String,
    val language: String = "und",
)
