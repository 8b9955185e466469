/*
 * Serializable wrapper around a song list; a missing songs field decodes as empty.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class CreatorSongs(
    val songs: List<CreatorSong> = emptyList()
)
