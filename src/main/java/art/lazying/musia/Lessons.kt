/*
 * Serializable wrapper that lets kotlinx.serialization encode or decode a list of Lesson values as
 * one object.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class Lessons(
    val lessons: List<Lesson>
)
