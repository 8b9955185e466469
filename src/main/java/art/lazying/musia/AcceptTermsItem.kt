/*
 * Renders a lazy-list item where the creator confirms the current terms. The checkbox writes into
 * the caller-owned accepted flag. The button calls the view model's acceptTerms only while that
 * flag is set, the model is not busy and a terms version is present.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.AcceptTermsItem(model: CreatorViewModel, accepted: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // When capabilities or its termsVersion is null, the text shows empty parentheses.
        val terms = model.capabilities?.termsVersion
        Text("Review the creator terms (${terms ?: ""}) before creating or posting.")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = accepted.value, onCheckedChange = { accepted.value = it },
                modifier = Modifier.semantics { contentDescription = "Accept current creator terms" },
            )
            Text("I accept the current creator terms.", modifier = Modifier.weight(1f))
        }
        // A null or blank termsVersion keeps the button disabled even when the box is ticked:
        // accepted true, busy false and termsVersion "" stays disabled.
        Button(
            onClick = model::acceptTerms,
            enabled = accepted.value && !model.busy && !model.capabilities?.termsVersion.isNullOrBlank(),
        ) { Text("Accept current creator terms") }
    }
}
