/*
 * Fills a button row with an icon and a label that both follow the song's liked flag, plus the
 * like count.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Emit the label for the song heart control. */
internal class LikeButtonContent(
    private val song: CreatorSong,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            // The icon has no content description because the text beside it names the action.
            Icon(
                if (song.liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = null,
            )
            Spacer(Modifier.width(8.dp))
            // A liked song with 12 likes reads "Unheart (12)", and an unliked song with 0 likes
            // reads "Heart (0)".
            Text("${if (song.liked) "Unheart" else "Heart"} (${song.likes})")
        }
    }
}
