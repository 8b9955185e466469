package art.lazying.musia

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds state handles rather than plain values, so each .value read inside invoke subscribes this
 * content to later changes.
 */
private class MusiaAppContent(
    private val vm: MusiaViewModel,
    private val creator: CreatorViewModel,
    private val accountOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val playerOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val open: (String) -> Unit,
    private val training: androidx.compose.runtime.MutableState<String?>,
    private val historyOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val local: androidx.compose.runtime.State<LocalData>,
    private val destination: androidx.compose.runtime.MutableState<String>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Padding comes before consumeWindowInsets so the screens below don't apply the same
        // insets a second time.
        val rootModifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding)
        // widthIn caps the width first, so fillMaxWidth stops at 880dp. On a 1200dp-wide window
        // the content is 880dp wide, centred by the Box.
        val contentModifier = Modifier
            .widthIn(max = 880.dp)
            .fillMaxWidth()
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
                        // The song is opened in vm before the player overlay is shown. The overlay
                        // then hides every destination until playerOpen is cleared.
                        playerOpen.value = true
                    }, contentModifier)
                    "Songs" -> LibraryScreen(vm, false, open, contentModifier)
                    "Practice" -> LibraryScreen(vm, true, open, contentModifier, { kind ->
                        vm.pauseForLesson()
                        // The kind picks the lesson. "Do Re Mi" passes false, "Chords" passes mode
                        // 1, and any other kind passes mode 0.
                        training.value = kind
                    })
                    else -> if (historyOpen.value) HistoryScreen(local.value, vm.store.recoveryWarning, open, contentModifier)
                                      else SettingsScreen(vm, local.value, { historyOpen.value = true }, contentModifier, { accountOpen.value = true })
                }
        }
    }
}
