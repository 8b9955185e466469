/*
 * Draws one row of a lazy list of practice phrases, picked by index from the constructor's list.
 * The row is highlighted when the phrase's loop range, built from its start, end and the asset
 * duration, equals the loop in the playback state. Clicking hands the view model, highlight flag
 * and phrase to PracticePlayerPhraseClick.
 */
package art.lazying.musia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class PracticePlayerItemContent(
    private val items: List<Phrase>,
    private val asset: Asset,
    private val playback: PlaybackState,
    private val vm: MusiaViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val phrase = items[i]
        val range = LoopRange.from(phrase.start, phrase.end, asset.duration)
        // The null check keeps a phrase without a range from counting as current when
        // playback.loop is also null.
        val current = range != null && range == playback.loop

        val colors = ListItemDefaults.colors(
            containerColor = if (current) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        )

        // Clipping before clickable keeps the click ripple inside the rounded corners.
        ListItem(
            headlineContent = { PracticePlayerHeadline(phrase) },
            supportingContent = { PracticePlayerSupporting(phrase) },
            leadingContent = { PracticePlayerLeading(current, range, playback) },
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(
                    enabled = range != null && playback.connected,
                    onClick = remember(vm, current, phrase) {
                        // Keyed on current, so the handler is rebuilt when the row gains or loses
                        // the highlight.
                        PracticePlayerPhraseClick(vm, current, phrase)
                    },
                ),
            colors = colors,
        )
    }
}
