/*
 * Serializable named span from start to end, with confidence null when omitted.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class Chord(
    val start: Double,
    val end: Double,
    val name: String,
    val confidence: Double? = null,
)
