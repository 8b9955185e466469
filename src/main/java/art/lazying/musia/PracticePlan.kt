/*
 * Builds a metronome-and-chord practice loop from user settings and renders it as audio. The
 * constructor clamps each setting so that the derived timing values and the lookups into the
 * companion tables stay in range. beat and chord map a playback time to a position in the loop,
 * and audio synthesizes the whole loop sample by sample.
 */
package art.lazying.musia

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

class PracticePlan(
    bpm: Int = 60,
    beats: Int = 4,
    subdivision: Int = 1,
    progression: Int = 0,
    val pattern: PracticePattern = PracticePattern.HOLD,
) {
    val bpm = bpm.coerceIn(30, 240)
    /**
     * Unsupported meters fall back to 4; for example, beats = 5 becomes 4.
     */
    val beats = if (beats in listOf(2, 3, 4, 6)) beats else 4
    val subdivision = subdivision.coerceIn(1, 3)
    val progression = progression.coerceIn(0, 2)

    val beatSeconds: Double get() = 60.0 / bpm
    /**
     * There are at least two bars, so click-only still has length; progression 2 gives 4 bars.
     */
    val bars: Int get() = max(2, chordNames[progression].size)
    val duration: Double get() = bars * beats * beatSeconds

    fun beat(time: Double): Int {
        if (time.isInfinite() || time.isNaN() || time < 0) return 0
        // Gives the beat within the bar, wrapping around: at 120 bpm, 2.6 s is 5.2 beats, which
        // gives beat 1.
        return ((time / beatSeconds) % beats).toInt()
    }

    fun chord(time: Double): String? {
        val chords = chordNames[progression]
        if (chords.isEmpty() || time.isInfinite() || time.isNaN() || time < 0) return null
        val barSeconds = beatSeconds * beats
        // Bars cycle through the chords: at 60 bpm in 4/4 with progression 1, 9 s is bar 2.25,
        // which gives index 0, Em.
        return chords[((time / barSeconds) % chords.size).toInt()]
    }

    // Metronome click mixed with the chord progression, as 16-bit mono samples at 24 kHz.
    fun audio(): ShortArray {
        val sampleRate = 24_000.0
        val count = (duration * sampleRate).roundToInt()
        val data = ShortArray(count)
        for (index in 0 until count) {
            val t = index / sampleRate
            val subBeat = beatSeconds / subdivision
            val slot = (t / subBeat).toInt()
            val phase = t - slot * subBeat
            // The accent falls on the first sub-beat of each bar.
            val accent = slot % (beats * subdivision) == 0
            val click = if (phase < 0.035) {
                (if (accent) 0.26 else 0.14) * (1.0 - phase / 0.035).pow(3.0) *
                    cos(2.0 * PI * (if (accent) 1400.0 else 1000.0) * phase)
            } else 0.0
            val chord = if (progression > 0) {
                val bar = beatSeconds * beats
                val frets = pitches[progression][min(bars - 1, (t / bar).toInt())]
                // HOLD restarts the chord envelope once per bar; the other patterns restart it
                // every beat.
                val restart = if (pattern == PracticePattern.HOLD) bar else beatSeconds
                val local = t - floor(t / restart) * restart
                // The envelope has a 12 ms attack, a 40 ms fade before the next restart, and an
                // exponential decay.
                val env = min(1.0, local / 0.012) * min(1.0, (restart - local) / 0.04) *
                    exp(-1.4 * local)
                val active = if (pattern == PracticePattern.PICKING)
                    listOf(frets[(t / beatSeconds).toInt() % frets.size]) else frets
                // Converts a MIDI note to Hz as 440·2^((n−69)/12), so 52 is about 164.8 Hz; the
                // sum is averaged over the active notes.
                active.sumOf { sin(2.0 * PI * 440.0 * 2.0.pow((it - 69.0) / 12.0) * local) } /
                    active.size * 0.20 * env
            } else 0.0
            // Clips the mix to [-1, 1] before scaling it to 16-bit.
            data[index] = ((click + chord).coerceIn(-1.0, 1.0) * Short.MAX_VALUE).roundToInt()
                .toShort()
        }
        return data
    }

    companion object {
        val progressions = listOf("Click only", "Em · Am", "C · Am · F · G")
        val chordNames =
            listOf(emptyList(), listOf("Em", "Am"), listOf("C", "Am", "F", "G"))
        private val pitches = listOf(
            emptyList(),
            listOf(listOf(52, 55, 59), listOf(45, 48, 52)),
            listOf(
                listOf(48, 52, 55),
                listOf(45, 48, 52),
                listOf(53, 57, 60),
                listOf(43, 47, 50)
            ),
        )
    }
}
