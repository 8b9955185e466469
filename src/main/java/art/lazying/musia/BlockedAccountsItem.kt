/*
 * Adds a lazy-list section with a divider, a "Blocked accounts" heading and a button that calls
 * refreshBlocks on the view model.
 */
package art.lazying.musia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.BlockedAccountsItem(vm: CreatorViewModel) {
    HorizontalDivider()
    Text("Blocked accounts", style = MaterialTheme.typography.titleLarge)
    // The button stays enabled at all times, so each click calls refreshBlocks again.
    OutlinedButton(vm::refreshBlocks) { Text("Refresh blocks") }
}
