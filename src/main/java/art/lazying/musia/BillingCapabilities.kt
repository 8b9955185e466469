/*
 * Serializable holder of Google billing capability; if the field is absent, decoding uses a
 * default with purchase and restore disabled.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class BillingCapabilities(
    val google: BillingCapability = BillingCapability(),
)
