/*
 * Serializable flags for purchase and restore availability, plus a reason text; any absent field
 * decodes to its default, so both flags become false.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class BillingCapability(
    val purchase: Boolean = false,
    val restore: Boolean = false,
    val reason: String = "",
)
