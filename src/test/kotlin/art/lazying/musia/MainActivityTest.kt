package art.lazying.musia

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        startHost()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun destinationsShowTheirScreensAndBackClosesThePlayer() {
        rule.await("Paper Moon")
        mapOf("Practice" to "Start here", "Create" to "Sign in and accept the creator terms to create songs.",
            "Community" to "Harbor Lights", "Settings" to "Lyric languages", "Songs" to "Song library").forEach { (tab, text) ->
            rule.tap(tab)
            rule.await(text)
        }
        rule.tap("Paper Moon")
        rule.await("Pause")
        assertFalse(rule.shows("Community"))
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.await("Community")
        assertTrue(rule.shows("Playing"))
    }
}
