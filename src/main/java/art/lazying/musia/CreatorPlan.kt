/*
 * Serializable plan record keyed by id and name; renders defaults to zero when absent.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class CreatorPlan(
    val id: String,
    val name: String,
    val renders: Int = 0,
)
