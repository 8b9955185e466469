package art.lazying.musia

import kotlinx.serialization.Serializable

/**
 * Creator の作者（[id] と [name]）。
 */
@Serializable
data class CreatorAuthor(
    val id: String,
    val name: String,
)
