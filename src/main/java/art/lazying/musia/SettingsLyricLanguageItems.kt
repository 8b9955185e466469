/*
 * Draws a Lyric languages heading, then one row with a label and switch for each language code.
 * Each switch shows whether its code is in the stored preferences, and toggling it calls the view
 * model's lyricLanguage with that code.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

internal class SettingsLyricLanguageItems(
    private val local: LocalData,
    private val vm: MusiaViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text("Lyric languages", style = MaterialTheme.typography.titleLarge)
        // The fixed list sets the row order, and codes in preferences outside it get no row.
        listOf("en", "zh", "ja").forEach { language ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f fills the free width, pushing each switch to the row's end.
                Text(
                    lyricLanguageLabel(language),
                    modifier = Modifier.weight(1f),
                )
                // The switch's new value is discarded, so its shown state changes only when
                // local.preferences.lyricLanguages changes.
                Switch(
                    checked = language in local.preferences.lyricLanguages,
                    onCheckedChange = remember(vm, language) { { _: Boolean -> vm.lyricLanguage(language) } },
                    modifier = Modifier.semantics {
                        // Gives each switch a spoken name from its label plus the word lyrics.
                        contentDescription = "${lyricLanguageLabel(language)} lyrics"
                    },
                )
            }
        }
    }
}
