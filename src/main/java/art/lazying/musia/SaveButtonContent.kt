/*
 * Fills a button row with a bookmark icon and a label that both follow the song's saved flag.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Emit the label for the song save control. */
internal class SaveButtonContent(
    private val song: CreatorSong,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            // A filled bookmark means saved and an outlined one means not saved; there is no
            // content description because the adjacent text states the action.
            Icon(
                if (song.saved) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                contentDescription = null,
            )
            Spacer(Modifier.width(8.dp))
            // Unlike the heart control, no count is shown, only the action a tap would take.
            Text(if (song.saved) "Unsave" else "Save")
        }
    }
}
