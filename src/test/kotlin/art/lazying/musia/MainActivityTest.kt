/*
 * Robolectric UI tests that drive MainActivity with taps and text input against the local HTTP
 * server. Each checks both what is shown and the view model's state. Waits poll the semantics tree
 * through await, while play advances the main looper's virtual clock so playback position and
 * timers move without real delay. Some steps call view model methods on the UI thread to trigger
 * reloads or settings that have no visible control.
 */
package art.lazying.musia

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import art.lazying.musia.stubs.StubServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        startHost()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Resolved from the activity's own provider on each access, so it gives the view model stored
     * for the current activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MusiaViewModel::class.java]

    private fun open(title: String) {
        rule.tap(title)
        rule.await("Pause")
    }

    private fun play(ms: Long) {
        // idleFor advances the paused main looper's clock by ms and runs everything that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    @Test
    fun destinationsShowTheirScreensAndBackClosesThePlayer() {
        rule.await("Paper Moon")
        // Each tab is checked by text that appears on its screen, and the list ends on Songs so
        // the library is showing when Paper Moon is opened.
        mapOf("Practice" to "Start here", "Create" to "Sign in and accept the creator terms to create songs.",
            "Community" to "Harbor Lights", "Settings" to "Lyric languages", "Songs" to "Song library").forEach { (tab, text) ->
            rule.tap(tab)
            rule.await(text)
        }
        open("Paper Moon")
        // While the player is open the Community tab is hidden. After back it returns and Playing
        // is still shown, so back closes the player without stopping playback.
        assertFalse(rule.shows("Community"))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.await("Community")
        assertTrue(rule.shows("Playing"))
    }

    @Test
    fun searchFiltersTheLibrary() {
        rule.await("Paper Moon")
        rule.onNodeWithText("Search").performTextInput("sun")
        rule.await("Sunrise Walk")
        assertFalse(rule.shows("Paper Moon"))
        rule.onNodeWithText("Search").performTextReplacement("zzz")
        rule.await("No matches")
        rule.tap("Clear search")
        rule.await("Paper Moon")
    }

    @Test
    fun failedReloadKeepsTheCachedListAndRetries() {
        rule.await("Paper Moon")
        // The next GET of /library answers 503 once, so the reload falls back to the cached list
        // and the Retry after it succeeds.
        StubServer.failures["/library"] = 1
        rule.runOnUiThread { vm.reloadLibrary() }
        rule.await("Showing the last loaded copy.")
        assertTrue(rule.shows("Paper Moon"))
        rule.tap("Retry")
        rule.waitUntil(10_000) { !rule.shows("Retry") }
    }

    @Test
    fun playerPlaysSwitchesVersionAndSpeedAndTheMiniBarToggles() {
        open("Paper Moon")
        rule.await("Paper Moon cover")
        // After the symbol-labelled control is tapped, the current version and then Backing track
        // are chosen. Pause must appear again, so playback went on with the new asset.
        rule.tap("≡≡⋮")
        rule.tap("Full mix")
        rule.tap("Backing track")
        rule.await("Pause")
        assertEquals("Backing track", vm.asset?.variant)
        rule.tap("0.75×")
        assertEquals(0.75f, vm.store.data.value.preferences.speed)
        // Back leaves the player, so the remaining taps use the mini bar's Pause and Play and its
        // Paused and Playing status.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Pause")
        rule.await("Paused")
        rule.tap("Play")
        rule.await("Playing")
    }

    @Test
    fun guidanceFollowsTheModeAndLessonErrorsRetry() {
        rule.tap("Practice")
        open("First Pulse")
        rule.await("Follow the lyrics and chords while the song plays.")
        rule.tap("Tap")
        rule.await("Tap the pulse")
        rule.await("1. Listen to four beats")
        StubServer.failures["/lessons"] = 1
        rule.runOnUiThread { vm.reloadLessons() }
        rule.tap("Retry")
        rule.waitUntil(10_000) { !rule.shows("Retry") }
        rule.tap("Tap Beat")
        // After one tap a hint names the four taps needed. Three more taps 500 ms apart, one beat
        // each at 120 BPM, produce a percentage.
        rule.await("in time after 4 taps", substring = true)
        repeat(3) { play(500); rule.tap("Tap Beat") }
        rule.await("%", substring = true)
    }

    @Test
    fun phrasesSetAndClearTheLoop() {
        open("Paper Moon")
        rule.tap("Play")
        // Answer spans 3 to 6 s, so after 3.5 s of play the position must still lie in that range.
        // Tapping the phrase again clears the loop.
        rule.tap("Answer")
        assertEquals(LoopRange(3.0, 6.0), vm.loop)
        play(3_500)
        assertTrue(vm.playback.positionMs in 3_000..6_000)
        rule.tap("Answer")
        assertNull(vm.loop)
    }

    @Test
    fun listenShowsLinesInChosenLanguagesAndTheChord() {
        open("Paper Moon")
        // At 4.5 s the second line (4 to 8 s) and the chord Am (4 to 6 s) must be shown.
        rule.await("Walk with me")
        rule.await("Chord: C")
        assertFalse(rule.shows("和我一起走"))
        rule.runOnUiThread { vm.lyricLanguage("zh") }
        rule.await("和我一起走")
        play(4_500)
        rule.await("into the light")
        rule.await("Chord: Am")
    }

    @Test
    fun settingsAndHistoryAreKeptLocally() {
        open("Paper Moon")
        play(2_000)
        rule.tap("Pause")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Settings")
        rule.tap("Japanese lyrics")
        // A second LocalStore reads the file from disk, so this checks what was written rather
        // than the view model's copy.
        val file = File(vm.getApplication<Application>().filesDir, "local.json")
        val saved = LocalStore(file, LocalData.serializer(), LocalData()).data.value
        assertTrue("ja" in saved.preferences.lyricLanguages)
        assertTrue(saved.history.single().playedMs >= 2_000)
        rule.tap("History")
        rule.await("Played 0:02")
        open("Paper Moon")
        // Reopening the same song keeps a single history entry instead of adding one.
        assertTrue(vm.store.data.value.history.single().playedMs >= 2_000)
        // An unparsable file gives a recovery warning and default data instead of an exception.
        file.writeText("{")
        val reset = LocalStore(file, LocalData.serializer(), LocalData())
        assertNotNull(reset.recoveryWarning)
        assertEquals(LocalData(), reset.data.value)
    }
}
