/*
 * Adds up played time from periodic samples. Each gap counts only if the previous sample reported
 * playing, and negative gaps count as zero.
 */
package art.lazying.musia

class PlaybackClock {
    var playedMs: Long = 0
        private set

    private var lastMs: Long? = null
    private var wasPlaying = false

    fun sample(nowMs: Long, playing: Boolean) {
        lastMs?.let { last -> if (wasPlaying) playedMs += (nowMs - last).coerceAtLeast(0) }
        lastMs = nowMs
        wasPlaying = playing
    }
}
