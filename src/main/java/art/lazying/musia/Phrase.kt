/*
 * Serializable text span with an id and Double start and end positions.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class Phrase(val id: String, val start: Double, val end: Double, val text: String)
