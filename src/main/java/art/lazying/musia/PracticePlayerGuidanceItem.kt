/*
 * Shows practice guidance as one lazy list item: guidance built from the song id, the preferred
 * mode and the currently loaded lessons fills a title, a body and a numbered step list, and the
 * lesson error notice with its retry appears only under one song.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PracticePlayerGuidanceItem(
    song: Song,
    preferences: Preferences,
    model: MusiaViewModel,
) {
    val guidance = practiceGuidance(song.id, preferences.mode, model.lessons.value?.lessons.orEmpty())
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(guidance.title, style = MaterialTheme.typography.titleLarge)
        Text(guidance.body)
        // Steps are numbered from one, so the step at index 0 prints as "1. step".
        guidance.steps.forEachIndexed { index, step -> Text("${index + 1}. $step") }
        // Lesson loading errors are only surfaced on the first lesson song
        if (song.id == "first-pulse") {
            model.lessons.error?.let { ErrorNotice(it, onRetry = { model.reloadLessons() }) }
        }
    }
}
