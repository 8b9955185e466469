/*
 * Helpers shared by the UI tests. startHost resets process-wide state before each activity launch,
 * which is why the test classes call it from their constructors. The rule extensions find nodes by
 * text or content description, and tap builds on await.
 */
package art.lazying.musia

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import art.lazying.musia.stubs.StubServer
import java.net.URI
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The host's part: the stand-in server on the configured origin and media info for MediaPlayer. The view model
 * factory keeps the first test's Application in a static; it is dropped so each test's view models get their own.
 */
fun startHost() {
    // The field is private and static, so reflection is used, and a null receiver clears the
    // static.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    // start does nothing once a server is running, so only reset gives each test fresh data.
    StubServer.start(URI(ApplicationProvider.getApplicationContext<Application>().getString(R.string.server_origin)).port)
    StubServer.reset()
    // Every media source reports 8,000 ms with no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(8_000, 0) }
}

fun labelled(text: String, substring: Boolean = false): SemanticsMatcher = hasText(text, substring) or hasContentDescription(text, substring)

fun SemanticsNodeInteractionsProvider.shows(text: String, substring: Boolean = false) =
    onAllNodes(labelled(text, substring)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.await(text: String, substring: Boolean = false) = waitUntil(10_000) {
    // If no single scrollable node exists or the target can't be reached, the failure is swallowed
    // and the wait falls back to nodes already composed.
    runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(labelled(text, substring)) }.isSuccess || shows(text, substring)
}

fun ComposeTestRule.tap(text: String) {
    await(text)
    onAllNodes(labelled(text)).onFirst().performClick()
    waitForIdle()
}
