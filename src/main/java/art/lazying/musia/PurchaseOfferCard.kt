/*
 * Shows the tier name with a capitalised first letter, the monthly price or a fallback line, the
 * renewal terms and a subscribe button that passes the product's Google product ID to
 * CreatorPlayBilling.purchase. The button reads the shared secrets state, so it recomposes when
 * stored purchases change.
 */
package art.lazying.musia

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Renders one Play-priced subscription offer and launches Billing from the
// current Activity.
@Composable
internal fun ColumnScope.PurchaseOfferCard(
    product: BillingProduct,
    offer: MonthlyOffer?,
    context: Context,
    billing: CreatorPlayBilling,
    state: State<CreatorSecrets>,
    account: CreatorAccount
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            product.tier.replaceFirstChar { it.uppercase() },
            style = MaterialTheme.typography.titleLarge
        )
        // A null offer means no Play price is known, and the same null also disables the button
        // below.
        Text(offer?.let { "${it.price} / month" } ?: "Localized Play price unavailable")
        Text("Auto-renews monthly until cancelled in Google Play. The store confirms the price before payment.")
        // The click lambda is rebuilt only when context, billing or product changes.
        val onPurchase = remember(context, billing, product) {
            {
                // If no Activity is found for the context, the click does nothing.
                activity(context)?.let { current ->
                    billing.purchase(current, product.googleProductId)
                }
                Unit
            }
        }
        // For example, one stored purchase whose owner equals account.id disables the button even
        // when a price is shown.
        Button(
            onPurchase,
            enabled = offer != null && billing.canPurchase &&
                state.value.purchases.none { it.owner == account.id }
        ) { Text("Subscribe with Google Play") }
    }
}
