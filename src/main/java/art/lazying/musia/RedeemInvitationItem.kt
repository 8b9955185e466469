/*
 * Renders a lazy-list item for typing a creator invitation code into caller-owned state and
 * passing it to the view model's redeem. The field is cleared right after that call.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RedeemInvitationItem(invitation: MutableState<String>, model: CreatorViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Any edit that would make the text longer than 128 characters is ignored, so the stored
        // value never exceeds 128.
        OutlinedTextField(
            value = invitation.value,
            onValueChange = { if (it.length <= 128) invitation.value = it },
            label = { Text("Creator invitation code") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The button is enabled only for 20 to 128 characters after trimming. Redeem still
        // receives the text as typed, spaces included, so 20 letters plus a trailing space is sent
        // with that space.
        Button(
            onClick = {
                model.redeem(invitation.value)
                invitation.value = ""
            },
            enabled = invitation.value.trim().length in 20..128 && !model.busy,
        ) { Text("Redeem creator invitation") }
    }
}
