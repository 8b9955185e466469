/*
 * Renders the practice player's beat tapping control as a lazy list item: a tall button passes
 * clicks to the view model's tap handler, followed by the latest tap feedback and a note on what
 * the timing measures. The button's enabled state is worked out again on each recomposition from
 * playback state and the asset's beat data.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PracticePlayerTapItem(
    model: MusiaViewModel,
    playback: PlaybackState,
    asset: Asset,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Remembering the method reference keyed on the model hands the Button the same onClick
        // instance across recompositions until the model object changes.
        val tap = remember(model) { model::tap }
        // Tapping is only offered while playing inside the beat grid of a trusted beat map
        val enabled = playback.playing &&
            withinBeatRange(asset.beats, playback.positionMs) &&
            setOf("verified", "analysis", "estimated").contains(asset.confidence.beats)
        Button(
            onClick = tap,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 88.dp),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary,
            ),
        ) {
            Text("Tap Beat", fontWeight = FontWeight.Bold)
        }
        // Shows placeholder text while tapFeedback is null, before any tap has been recorded.
        Text(model.tapFeedback ?: "No tap yet", style = MaterialTheme.typography.titleMedium)
        Text("Local timing offset / Not an instrument or singing score", style = MaterialTheme.typography.bodySmall)
    }
}
