package art.lazying.musia

import android.Manifest
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class BeginnerPracticeTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun roundAnsweredOnScreenScoresAndFinishes() {
        rule.setContent { BeginnerPracticeScreen(false, Modifier, 0, listOf(2, 7)) }
        click("Mi")
        rule.onNodeWithText("Score 1 / 1").assertExists()
        click("Next")
        click("Do")
        rule.onNodeWithText("Score 1 / 2").assertExists()
        rule.onNodeWithText("Finished").assertExists()
    }

    @Test
    fun sungTargetIsInTuneAndSemitoneOffIsNot() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.setContent { BeginnerPracticeScreen(false, Modifier, 0, listOf(0)) }
        for ((hz, expected) in listOf(261.63 to "+0 cents, 100% in tune", 277.18 to ", 0% in tune")) {
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                var n = 0
                override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
                    for (i in offset until offset + size) data[i] = (0.5 * sin(2 * PI * hz * n++ / 16_000)).toFloat()
                    return size
                }
            })
            click("Sing")
            rule.waitUntil(10_000) { shows(expected) }
        }
    }

    @Test
    fun metronomePlaysThePlanAndShowsTheBeat() {
        var bytes = 0
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> bytes += data.size }
        ShadowAudioTrack.addAudioDataListener(listener)
        rule.setContent { BeginnerPracticeScreen(true, Modifier, 0) }
        click("Play")
        rule.waitUntil(10_000) { bytes > 0 }
        ShadowAudioTrack.removeAudioDataListener(listener)
        assertEquals(PracticePlan().audio().size, bytes / 2)
        rule.onNodeWithText("Beat 1 / 4").assertExists()
        click("Stop")
    }

    @Test
    fun chordsShowNamesAndTheFBarre() {
        rule.setContent { BeginnerPracticeScreen(true, Modifier, 1) }
        click("C · Am · F · G")
        rule.onNodeWithText("Chord C").assertExists()
        rule.onNodeWithText("G").assertExists()
        rule.onNodeWithContentDescription("F chord diagram, barre at fret 1").assertExists()
    }
}
