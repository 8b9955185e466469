/*
 * Plain JUnit checks of the app's pure rules without any UI. They cover pitch detection, pitch
 * rounds, practice plan timing, tap offsets, loop ranges, the played-time clock and creator API
 * paths.
 */
package art.lazying.musia

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    @Test
    fun pitchPractice() {
        // A 440 Hz sine at half amplitude over 2,048 samples must be detected within 1 Hz, and
        // silence gives null.
        val sine = FloatArray(2_048) { (0.5 * sin(2 * PI * 440 * it / PitchPractice.sampleRate)).toFloat() }
        assertEquals(440.0, PitchPractice.frequency(sine)!!, 1.0)
        assertNull(PitchPractice.frequency(FloatArray(2_048)))
    }

    @Test
    fun pitchRound() {
        val answered = PitchRound(listOf(1, 2)).choose(1).choose(2)
        assertEquals(1 to 1, answered.correct to answered.answer)
        assertEquals(0, PitchRound(listOf(1, 2)).next().index)
        // Once the second question is answered, next returns the same instance, so the round stops
        // advancing.
        answered.next().choose(2).let { assertSame(it, it.next()) }
    }

    @Test
    fun practicePlan() {
        val plan = PracticePlan(progression = 2)
        // With progression 2 the plan lasts 16 s. Before the start the beat is 0, and at 16.5 s,
        // past the duration, the chord is C.
        assertEquals(listOf(16.0, 1, 0), listOf(plan.duration, plan.beat(5.0), plan.beat(-1.0)))
        assertEquals(listOf("Am", "C"), listOf(plan.chord(4.0), plan.chord(16.5)))
    }

    @Test
    fun rhythmFeedback() {
        val feedback = RhythmFeedback()
        listOf(1.23 to 0.0, 1.0 to 0.1, 0.9 to 0.2).forEach { feedback.tap(it.first, it.second, 120) }
        // Three taps at tempo 120 record only two offsets, which round to 230 and -100.
        assertEquals(listOf(230, -100), feedback.offsets.map { it.roundToInt() })
    }

    @Test
    fun loopClockAndOrigin() {
        // A range must start before it ends and end within the 8 s length, so 7 to 9 gives null.
        assertEquals(listOf(LoopRange(1.0, 2.0), null, null), listOf(LoopRange.from(1.0, 2.0, 8.0), LoopRange.from(2.0, 1.0, 8.0), LoopRange.from(7.0, 9.0, 8.0)))
        // Only the 0 to 500 ms span counts. The paused span and the backward step from 900 to 800
        // add nothing.
        assertEquals(500L, PlaybackClock().apply { sample(0, true); sample(500, false); sample(900, true); sample(800, true) }.playedMs)
        CreatorApi.origin = "http://localhost:8765"
        // Each segment is percent-encoded, so a slash inside an id becomes %2F instead of a
        // separator, and URLs on another host are rejected.
        assertEquals("/api/songs/a%20b%2Fc", CreatorApi.path("api", "songs", "a b/c"))
        assertThrows(IllegalArgumentException::class.java) { CreatorApi.originUrl("http://elsewhere.example/x.wav") }
    }
}
