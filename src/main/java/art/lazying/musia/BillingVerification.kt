/*
 * Serializable single flag, which decodes as false when the field is absent.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
data class BillingVerification(val verified: Boolean = false)
