/*
 * Estimates pitch for fixed 2,048-sample frames at 16 kHz and turns a longer recording into cents
 * offsets from a target. analyze cuts the samples into half-overlapping frames and calls frequency
 * on each one. It passes the cents of the frames that yielded a pitch to PitchResult.
 */
package art.lazying.musia

import kotlin.math.abs
import kotlin.math.log2

object PitchPractice {
    const val sampleRate = 16_000
    const val frameSize = 2_048

    /** Fundamental frequency of one 128 ms frame, or null when no clear pitch is present. */
    fun frequency(input: FloatArray): Double? {
        if (input.size != frameSize || input.any { it.isInfinite() || it.isNaN() }) return null

        val mean = input.average()
        val signal = DoubleArray(input.size) { input[it] - mean }
        val energy = signal.sumOf { it * it }
        val meanSquare = energy / signal.size
        // Rejects near-silent frames and frames with 20 or more near-full-scale samples.
        if (meanSquare <= 2.5e-05 || input.count { abs(it) >= 0.98f } >= 20) return null

        val maxLag = 228
        // The lag range bounds the result: 16000 / 16 = 1,000 Hz and 16000 / 228 ≈ 70.2 Hz.
        val minLag = 16
        val normalized = DoubleArray(maxLag + 1) { 1.0 }
        var cumulative = 0.0
        for (lag in 1..maxLag) {
            // Every lag compares the same number of samples
            val count = signal.size - maxLag
            var sum = 0.0
            for (i in 0..<count) sum += (signal[i] - signal[i + lag]).let { it * it }
            cumulative += sum
            // Dividing by the running mean of the sums so far makes values near 0 mark lags where
            // the signal repeats.
            normalized[lag] = if (cumulative > 0) sum * lag / cumulative else 1.0
        }

        var candidate = minLag
        while (candidate < maxLag) {
            if (normalized[candidate] < 0.15) {
                // Takes the first lag below 0.15 and slides down to its local minimum; stopping
                // before maxLag keeps candidate + 1 in range.
                while (candidate + 1 < maxLag && normalized[candidate + 1] < normalized[candidate]) {
                    candidate += 1
                }
                val left = normalized[candidate - 1]
                val center = normalized[candidate]
                val right = normalized[candidate + 1]
                val denom = left - 2 * center + right
                // A parabola through three points refines the lag, so a lag of exactly 160.0 gives
                // 100 Hz.
                val delta = if (abs(denom) > 1e-12) 0.5 * (left - right) / denom else 0.0
                val lag = candidate + delta.coerceIn(-1.0, 1.0)
                val frequency = sampleRate / lag
                return frequency.takeIf { it in 70.0..1_000.0 }
            }
            candidate += 1
        }
        return null
    }

    fun analyze(samples: FloatArray, targetHz: Double): PitchResult? {
        if (!targetHz.isFinite() || targetHz !in 70.0..1_000.0 || samples.size !in frameSize..64_000) return null
        val cents = mutableListOf<Double>()
        var frames = 0
        // The hop is 1,024 samples, so consecutive frames overlap by half.
        for (start in 0..(samples.size - frameSize) step 1_024) {
            if (Thread.currentThread().isInterrupted) return null
            frames++
            frequency(samples.copyOfRange(start, start + frameSize))?.let { cents.add(1_200 * log2(it / targetHz)) }
        }
        // Needs at least 10 pitched frames, which must also be at least a quarter of all frames.
        if (cents.size < 10 || cents.size.toDouble() / frames < 0.25) return null
        return PitchResult(cents)
    }
}
