/*
 * Renders a collapsible settings panel as the body of a lazy list item. A toggle button flips
 * settingsOpen. While that flag is true, a column shows a version picker, a speed control and an
 * A-B loop reset. Both open flags are MutableState objects passed in by the caller, who owns them.
 * Every change is written back to the view model.
 */
package art.lazying.musia

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/**
 * Implements a composable function of LazyItemScope, so an instance can serve as a LazyItemScope item body.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
internal class StagePlayerItem(
    private val vm: MusiaViewModel,
    private val song: Song,
    private val asset: Asset,
    private val state: PlaybackState,
    private val preferences: Preferences,
    private val versionsOpen: MutableState<Boolean>,
    private val settingsOpen: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {

    // Collapsible settings: version picker, playback speed and A-B loop reset.
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only the leading glyph changes with the open state; the rest of the label stays fixed.
        TextButton(onClick = { settingsOpen.value = !settingsOpen.value }) { Text("${if (settingsOpen.value) "⌃" else "≡"}≡⋮") }
        if (settingsOpen.value) Column(verticalArrangement = spacedBy(12.dp)) {
            // The picker appears only when the song has at least two assets, since there is
            // nothing to switch to otherwise.
            if (song.assets.size > 1) Box {
                OutlinedButton(onClick = { versionsOpen.value = true }) {
                    Text(asset.variant)
                }
                // versionsOpen alone decides whether the menu shows; dismissing the menu resets it
                // to false.
                DropdownMenu(expanded = versionsOpen.value, onDismissRequest = { versionsOpen.value = false }) {
                    // Choosing an entry sets vm.song to this song and vm.asset to that entry, then
                    // closes the menu.
                    song.assets.forEach { version ->
                        DropdownMenuItem(
                            text = { Text(version.variant) },
                            onClick = {
                                vm.song.value = song
                                vm.asset = version
                                versionsOpen.value = false
                            },
                        )
                    }
                }
            }
            // The shown speed comes from preferences, and changes go through vm.setSpeed.
            SpeedControl(preferences.speed, vm::setSpeed)
            // The button appears only while a loop exists, and clicking it sets vm.loop to null.
            if (state.loop != null) TextButton({ vm.loop = null }) { Text("Clear A-B loop") }
        }
    }
}
