/*
 * Places two Google Play actions, restore and price reload, in a row that wraps, followed by a
 * note on what restore does.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.RestoreItem(billing: CreatorPlayBilling) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The restore button is disabled while billing.working is true, so it cannot be tapped
        // again until that flag clears.
        OutlinedButton(
            billing::restore,
            enabled = !billing.working
        ) { Text("Restore Google Play purchases") }
        // Reload prices has no enabled guard and can be tapped during a restore.
        OutlinedButton(billing::refreshOffers) { Text("Reload prices") }
    }
    Text(
        "Restore checks owned Play purchases and asks the server to verify them. It never buys a subscription."
    )
}
