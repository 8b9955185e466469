package art.lazying.musia

import kotlinx.serialization.Serializable

/**
 * A creator author: [id] and [name].
 */
@Serializable
data class CreatorAuthor(
    val id: String,
    val name: String,
)
