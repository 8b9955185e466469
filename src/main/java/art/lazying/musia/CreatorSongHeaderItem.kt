/*
 * Builds the top lazy-list item of a song's detail view: the title in headline style, a one-line
 * summary, and the view model's notice below.
 */
package art.lazying.musia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Render the title, author/visibility/moderation line, and notice for song details. */
internal class CreatorSongHeaderItem(
    private val song: CreatorSong,
    private val vm: CreatorViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Text(song.title, style = MaterialTheme.typography.headlineLarge)
            // Visibility and moderation appear in their string form.
            Text("${song.author.name} · ${song.visibility} · ${song.moderation}")
            CreatorNotice(vm)
        }
    }
}
