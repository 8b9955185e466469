/*
 * Playback patterns with display labels; PracticePlan.audio treats HOLD and PICKING specially.
 */
package art.lazying.musia

enum class PracticePattern(val label: String) {
    HOLD("Hold"),
    STRUM("Down-strum"),
    PICKING("Arpeggio"),
}
