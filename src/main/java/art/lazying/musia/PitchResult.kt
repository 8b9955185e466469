/*
 * Summarizes cents offsets as the upper median (index size / 2), the percentage within ±50 cents,
 * and voiced time at 1,024 samples (0.064 s) per frame.
 */
package art.lazying.musia

import kotlin.math.abs
import kotlin.math.roundToInt

class PitchResult(cents: List<Double>) {
    private val values = cents.filter(Double::isFinite).sorted()
    val medianCents = if (values.isEmpty()) 0.0 else values[values.size / 2]
    val inTunePercent = if (values.isEmpty()) 0 else (100.0 * values.count { abs(it) <= 50.0 } / values.size).roundToInt()
    val voicedSeconds = values.size * 1_024.0 / PitchPractice.sampleRate
}
