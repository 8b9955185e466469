/*
 * Builds the app shell: MusiaApp keeps five saveable state holders and hands the same MutableState
 * objects to both the bottom bar and the content, so a write from either side (opening the player,
 * starting a lesson, showing the account) recomposes both. The content shows one screen, chosen by
 * priority: full player, then lesson, then account, then the selected destination. The bottom bar
 * hides the mini player under the player or a lesson and hides navigation under the player. The
 * back handler closes the overlays in the same priority order.
 */
package art.lazying.musia

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Holds state references rather than plain values and reads them inside invoke, so Compose tracks
 * those reads in the bar's own scope.
 */
private class MusiaBottomBar(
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
                // Keyed on the state object, so the lambda is reused across recompositions and is
                // rebuilt only if a different holder is passed in.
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
                    Cover(
                        url = vm.song.value?.coverUrl,
                        title = vm.song.value?.title.orEmpty(),
                        modifier = Modifier.size(48.dp)
                    )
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
                    val toggle = remember(vm) { { vm.togglePlayback() } }
                    // Disabled while playback is not connected, but a tap on the rest of the row
                    // still opens the full player.
                    IconAction(
                        label = if (vm.playback.playing) "Pause" else "Play",
                        icon = if (vm.playback.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        enabled = vm.playback.connected,
                        onClick = toggle,
                    )
                }
            }
            // Navigation stays visible during lessons, account and history, so those overlays sit
            // on top of the tabs. Only the full player removes it.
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

/**
 * Implements the composable function type taking PaddingValues, so an instance can be called
 * directly with the Scaffold's inner padding.
 */
private class MusiaAppContent(
    private val vm: MusiaViewModel,
    private val creator: CreatorViewModel,
    private val accountOpen: MutableState<Boolean>,
    private val playerOpen: MutableState<Boolean>,
    private val open: (String) -> Unit,
    private val training: MutableState<String?>,
    private val historyOpen: MutableState<Boolean>,
    private val local: State<LocalData>,
    private val destination: MutableState<String>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Consuming the insets after applying them keeps inner screens from padding for the same
        // system bars a second time.
        val rootModifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding)
        // Caps content at 880dp; the Box's TopCenter alignment centres it on wide screens.
        val contentModifier = Modifier
            .widthIn(max = 880.dp)
            .fillMaxWidth()
        // Lesson arguments come from the training string. For "Chords" the call gets (true,
        // modifier, 1), for "Do Re Mi" it gets (false, modifier, 0), and any other value gets
        // (true, modifier, 0). Any destination other than the four named tabs falls through to
        // history or settings.
        Box(modifier = rootModifier, contentAlignment = Alignment.TopCenter) {
                // Open overlays (player, lesson, account) take precedence over the selected destination
                if (playerOpen.value) PlayerScreen(vm, local.value.preferences, contentModifier)
                else if (training.value != null) BeginnerPracticeScreen(
                    training.value != "Do Re Mi",
                    contentModifier,
                    if (training.value == "Chords") 1 else 0
                )
                else if (accountOpen.value) CreatorAccountScreen(creator, contentModifier)
                else when (destination.value) {
                    "Create" -> CreatorScreen(creator, { accountOpen.value = true }, contentModifier)
                    "Community" -> CreatorCommunityScreen(creator, { accountOpen.value = true }, { song, session ->
                        vm.openCreatorSong(song, session)
                        // openCreatorSong runs before the flag flips, so the player branch that
                        // wins on the next composition already has the chosen song.
                        playerOpen.value = true
                    }, contentModifier)
                    "Songs" -> LibraryScreen(vm, false, open, contentModifier)
                    "Practice" -> LibraryScreen(vm, true, open, contentModifier, { kind ->
                        vm.pauseForLesson()
                        // Playback is paused before the lesson opens, and setting training also
                        // hides the mini player.
                        training.value = kind
                    })
                    else -> if (historyOpen.value) HistoryScreen(local.value, vm.store.recoveryWarning, open, contentModifier)
                                      else SettingsScreen(vm, local.value, { historyOpen.value = true }, contentModifier, { accountOpen.value = true })
                }
        }
    }
}

@Composable
internal fun MusiaApp(vm: MusiaViewModel = viewModel(), creator: CreatorViewModel = viewModel()) {
    // rememberSaveable keeps these values across configuration changes and saved-state
    // restoration. Navigation starts on "Songs" with no overlays open.
    val destination = rememberSaveable { mutableStateOf("Songs") }
    val playerOpen = rememberSaveable { mutableStateOf(false) }
    val training = rememberSaveable { mutableStateOf<String?>(null) }
    val historyOpen = rememberSaveable { mutableStateOf(false) }
    val accountOpen = rememberSaveable { mutableStateOf(false) }
    // Enabled only while some overlay is open; otherwise back falls through to the system's
    // default handling.
    BackHandler(playerOpen.value || training.value != null || accountOpen.value || historyOpen.value) {
        // Closes one layer per press. For example, with the player opened over a lesson, the first
        // press closes the player and the second clears training.
        when {
            playerOpen.value -> playerOpen.value = false
            training.value != null -> training.value = null
            accountOpen.value -> accountOpen.value = false
            else -> historyOpen.value = false
        }
    }
    // Loads the song by id and then reveals the player. The lambda is shared by the library and
    // history screens and rebuilt only when the view model changes.
    val open = remember(vm) { { id: String -> vm.open(id); playerOpen.value = true } }
    MaterialTheme {
        // The store's data is passed as a State, not a value, so the content reads the current
        // LocalData each time it composes.
        Scaffold(
            bottomBar = { MusiaBottomBar(vm, playerOpen, training, destination, historyOpen, accountOpen)() },
            content = { MusiaAppContent(vm, creator, accountOpen, playerOpen, open, training, historyOpen, vm.store.data, destination)(it) },
        )
    }
}
