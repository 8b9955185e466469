/*
 * Builds one lazy-list item for a song's comments: a length-capped text field bound to the
 * caller's comment state, a send button gated on that text and on the view model, and the report
 * and block controls. The caller owns all three MutableState values, so the draft and both flags
 * last as long as the caller keeps them.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Render the comment composer, send button, and report/block actions for a song. */
@OptIn(ExperimentalLayoutApi::class)
internal class CreatorSongCommentsItem(
    private val comment: MutableState<String>,
    private val vm: CreatorViewModel,
    private val song: CreatorSong,
    private val report: MutableState<Boolean>,
    private val block: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = comment.value,
                    onValueChange = {
                        if (it.length <= 1_000) comment.value = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Comment") },
                    minLines = 2,
                )
                Text("Comments are moderated. If sending is interrupted, refresh before posting again.")
                // A null account makes the comparison false, so the button stays disabled until an
                // account with accepted terms exists.
                val enabled = comment.value.isNotBlank() && !vm.busy && vm.account?.termsAccepted == true
                // The draft is cleared right after it is handed to the view model, without waiting
                // on the result, so the field does not keep the sent text.
                Button(
                    onClick = {
                        vm.comment(song, comment.value)
                        comment.value = ""
                    },
                    enabled = enabled,
                ) { Text("Send") }
                // FlowRow wraps the moderation buttons onto more lines when the row is too narrow.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CreatorSongModerationButtons(report, song, block)
                }
            }
        }
    }
}
