/*
 * Fills a navigation bar row with one item per top-level section, in fixed order. Tapping an item
 * writes its name to the shared destination state, closes the player, history and account views,
 * and clears training. An item shows as selected only when no account view or training is active.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector

private data class Destination(val name: String, val icon: ImageVector)

/**
 * The list order sets the item order in the bar. Each name is both the visible label and the value
 * stored in destination, so the two must stay in step.
 */
private val destinations = listOf(
    Destination("Songs", Icons.Default.LibraryMusic),
    Destination("Practice", Icons.Default.School),
    Destination("Create", Icons.Default.Brush),
    Destination("Community", Icons.Default.Forum),
    Destination("Settings", Icons.Default.Settings),
)

@Composable
internal fun RowScope.NavigationBarItems(
    destination: MutableState<String>,
    playerOpen: MutableState<Boolean>,
    historyOpen: MutableState<Boolean>,
    accountOpen: MutableState<Boolean>,
    training: MutableState<String?>,
) {
    destinations.forEach { item ->
        NavigationBarItem(
            selected = destination.value == item.name && !accountOpen.value && training.value == null,
            onClick = {
                destination.value = item.name
                playerOpen.value = false
                historyOpen.value = false
                accountOpen.value = false
                training.value = null
            },
            icon = { Icon(item.icon, contentDescription = null) },
            label = { Text(item.name) },
        )
    }
}
