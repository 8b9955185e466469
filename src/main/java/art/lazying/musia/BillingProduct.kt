/*
 * Serializable tier record; product ID defaults to empty, base plan to "monthly".
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class BillingProduct(
    val tier: String,
    val googleProductId: String = "",
    val googleBasePlanId: String = "monthly",
)
