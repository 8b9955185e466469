/*
 * Draws the billing block of an account screen as one lazy list item. It shows the entitlement's
 * tier, state, expiry and store environment when the catalog has one, then the billing status, a
 * progress bar while billing works, and a purchase-unavailable notice.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.text.DateFormat
import java.util.Date

internal class CreatorAccountBillingItem(
    private val billing: CreatorPlayBilling,
    private val vm: CreatorViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ): Unit {
        // Nothing entitlement-related is drawn when the catalog or its entitlement is null.
        billing.catalog?.entitlement?.let { entitlement ->
            Text(
                "${entitlement.tier} \u00b7 ${entitlement.state}",
                style = MaterialTheme.typography.titleMedium,
            )
            // expiresAt is taken as seconds, since Date expects milliseconds: 1700 becomes 1700000
            // ms.
            entitlement.expiresAt?.let { expiresAt ->
                Text(
                    "Entitlement expiry: ${
                        DateFormat.getDateTimeInstance()
                            .format(Date(expiresAt * 1000))
                    }"
                )
            }
            entitlement.environment?.let { environment ->
                Text("Store environment: $environment")
            }
        }
        Text(billing.status)
        if (billing.working) LinearProgressIndicator(Modifier.fillMaxWidth())
        val capabilities = vm.capabilities
        val google = billing.catalog?.capabilities?.google
        // Either value being null counts as disabled because both are compared to true; the notice
        // shows unless sales and Google purchase are both enabled.
        if (capabilities?.salesEnabled != true || google?.purchase != true) {
            Text(
                "New purchases are unavailable. Existing subscriptions can still be restored or managed."
            )
            // An empty or absent reason shows nothing; underscores become spaces, so a_b_c reads a
            // b c.
            billing.catalog?.capabilities?.google?.reason
                ?.takeIf(String::isNotEmpty)
                ?.replace('_', ' ')
                ?.let { reason -> Text(reason) }
        }
    }
}
