/*
 * Serializable container that pairs an integer version field with a list of LibraryItem entries.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class Library(
    val version: Int,
    val items: List<LibraryItem>
)
