package art.lazying.musia

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/** Pure timing analysis over press times the engine reports. */
class RhythmFeedback {
    private var lastTap: Double? = null
    private val history = mutableListOf<Double>()

    /** Signed ms offsets from the playback-time tempo grid, newest last. */
    val offsets: List<Double>
        get() = history.toList()

    /** Register one press. [playback] is the position the engine reported
     *  WITH the press; [monotonic] the monotonic tap time used to drop
     *  accidental double taps within 0.12 s. */
    fun tap(playback: Double, monotonic: Double, bpm: Int) {
        if (playback.isNaN() || playback.isInfinite() || playback < 0) return
        if (monotonic.isNaN() || monotonic.isInfinite()) return
        val last = lastTap
        // Measured from the last accepted press; rejected taps never reset it.
        if (last != null && (monotonic - last) < 0.12) return
        lastTap = monotonic
        val period = 60.0 / bpm.coerceIn(30, 240)
        // Offset to the nearest beat: at 120 bpm, playback 1.23 s rounds to beat 1.0 s, giving
        // +230 ms.
        history += (playback - floor(playback / period + 0.5) * period) * 1000.0
        if (history.size > 32) history.removeAt(0)
    }

    /** Mean absolute offset in ms. */
    val averageOffset: Double
        get() = if (history.isEmpty()) {
            0.0
        } else {
            history.map { abs(it) }.average()
        }

    /**
     * Signed mean in ms; positive means late presses.
     */
    val bias: Double
        get() = if (history.isEmpty()) 0.0 else history.average()

    /** Presses inside 8% of the beat (min 40 ms), as a percentage. Null
     *  until 4 presses exist. */
    fun inTimePercent(bpm: Int): Int? {
        if (history.size < 4) return null
        // At 60 bpm: 80 ms; from 120 bpm up, the 40 ms floor.
        val window = max(40.0, 60000.0 / bpm.coerceIn(30, 240) * 0.08)
        val inTime = history.count { abs(it) <= window }
        return (100.0 * inTime / history.size).roundToInt()
    }
}
