/*
 * Draws the History entry of the settings list, a row with a music icon and a trailing arrow that
 * runs the supplied callback when tapped.
 */
package art.lazying.musia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds only the navigation callback, so opening history is left to whoever builds this item.
 */
internal class SettingsHistoryItem(
    private val openHistory: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The whole row is clickable, and both icons pass null descriptions, so only the History
        // text is announced.
        ListItem(
            headlineContent = { Text("History") },
            leadingContent = { Icon(Icons.Rounded.MusicNote, null) },
            modifier = Modifier.clickable(onClick = openHistory),
            trailingContent = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null) },
        )
    }
}
