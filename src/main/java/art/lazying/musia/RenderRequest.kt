/*
 * Serializable render request carrying a song brief, defaulting to confirmed rights and private
 * visibility.
 */
package art.lazying.musia

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RenderRequest(
    val brief: SongBrief,
    @SerialName("rights_confirmed") val rightsConfirmed: Boolean = true,
    val visibility: String = "private",
)
