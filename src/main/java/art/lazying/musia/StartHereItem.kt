/*
 * Shows a short Start here list of three fixed shortcuts. Each is a clickable row that calls the
 * supplied train callback with its own title. The string passed always equals the row's visible
 * headline, so the label and the value sent must be edited together.
 */
package art.lazying.musia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class StartHereItem(
  private val train: (String) -> Unit
) {

  @Composable context(_: LazyItemScope)
  operator fun invoke() {
    Column(
      modifier = Modifier.padding(20.dp),
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text("Start here", style = MaterialTheme.typography.titleLarge)
      // Each click lambda is remembered against train. A new callback instance rebuilds all three,
      // and a stable one keeps them across recompositions.
      val songOnClick = remember(train) {
        {
          train("Do Re Mi")
        }
      }
      // All icons pass null descriptions, so only the headline text labels the row.
      ListItem(
        headlineContent = { Text("Do Re Mi") },
        leadingContent = { Icon(Icons.Default.MusicNote, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Default.NavigateNext, contentDescription = null) },
        modifier = Modifier.clickable(onClick = songOnClick),
      )
      // Same pattern as above; the argument must stay in sync with the headline below.
      val exerciseOnClick = remember(train) {
        {
          train("Metronome")
        }
      }
      ListItem(
        headlineContent = { Text("Metronome") },
        leadingContent = { Icon(Icons.Default.Speed, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Default.NavigateNext, contentDescription = null) },
        modifier = Modifier.clickable(onClick = exerciseOnClick),
      )
      val chordsOnClick = remember(train) {
        {
          train("Chords")
        }
      }
      // Last row; adding another shortcut means repeating the remembered lambda and ListItem pair.
      ListItem(
        headlineContent = { Text("Chords") },
        leadingContent = { Icon(Icons.Default.Piano, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Default.NavigateNext, contentDescription = null) },
        modifier = Modifier.clickable(onClick = chordsOnClick),
      )
    }
  }

}
