/*
 * Holds immutable quiz state over note targets 0..7. choose records and scores one answer per
 * target, and next advances only after an answer and never past the last target.
 */
package art.lazying.musia

data class PitchRound(
    val targets: List<Int>,
    val index: Int = 0,
    val correct: Int = 0,
    val answer: Int? = null,
) {
    init {
        require(targets.isNotEmpty() && targets.all { it in 0..7 })
    }

    val target get() = targets[index]
    /**
     * Counts the current target once it has an answer.
     */
    val answered get() = index + if (answer == null) 0 else 1
    val finished get() = index == targets.lastIndex && answer != null

    fun choose(note: Int): PitchRound {
        if (answer != null || note !in 0..7) return this
        return copy(correct = correct + if (note == target) 1 else 0, answer = note)
    }

    fun next(): PitchRound {
        if (answer == null || finished) return this
        return copy(index = index + 1, answer = null)
    }
}
