package art.lazying.musia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private class MusiaAppContent(
    private val vm: MusiaViewModel,
    private val playerOpen: MutableState<Boolean>,
    private val training: MutableState<String?>,
    private val destination: MutableState<String>,
    private val historyOpen: MutableState<Boolean>,
    private val accountOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column {
            // Mini player bar, shown while the full player and training are closed
            if (!playerOpen.value && training.value == null && vm.song.value != null) {
                HorizontalDivider()
                // Keyed on the state holder so the click lambda keeps the same identity across
                // recompositions and is only rebuilt if a different holder is passed in.
                val open = remember(playerOpen) { { playerOpen.value = true } }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = open,
                        )
                        .padding(start = 16.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The null check above does not smart-cast a re-read state value, so the song
                    // is read again with ?. and orEmpty().
                    Cover(
                        url = vm.song.value?.coverUrl,
                        title = vm.song.value?.title.orEmpty(),
                        modifier = Modifier.size(48.dp)
                    )
                    // weight(1f) takes the width left over after the cover and button, and the
                    // one-line ellipsized title keeps the row height fixed.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            vm.song.value?.title.orEmpty(),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = if (vm.playback.playing) "Playing" else "Paused",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Same keyed lambda as open, so the button's onClick stays stable while
                    // playback state changes.
                    val toggle = remember(vm) { { vm.togglePlayback() } }
                    // Disabled until playback is connected; the label and icon show the action a
                    // tap will take.
                    IconAction(
                        label = if (vm.playback.playing) "Pause" else "Play",
                        icon = if (vm.playback.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        enabled = vm.playback.connected,
                        onClick = toggle,
                    )
                }
            }
            // The navigation bar hides only behind the full player; during training it stays
            // visible even though the mini bar is gone.
            if (!playerOpen.value) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                ) {
                    NavigationBarItems(destination, playerOpen, historyOpen, accountOpen, training)
                }
            }
        }
    }

}
