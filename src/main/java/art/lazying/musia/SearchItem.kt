/*
 * Draws the header of a library list: a title, a search field bound to a shared query, a loading
 * bar, an error notice with retry, and an empty-state message. The entries and load state arrive
 * already computed, and this code only reads them. It writes back just the query text and a reload
 * request through the view model.
 */
package art.lazying.musia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchItem(
  private val exercises: Boolean,
  private val query: MutableState<String>,
  private val state: LoadState<Library>,
  private val entries: List<LibraryItem>,
  private val vm: MusiaViewModel,
) {

  @Composable context(_: LazyItemScope)
  operator fun invoke() {
    Column(
      modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(
        text = if (exercises) "Exercises & lessons" else "Song library",
        style = MaterialTheme.typography.headlineLarge,
      )

      // Every keystroke replaces the query value directly, and the lambda is remembered per query
      // state so it survives recompositions.
      val onValueChange = remember(query) {
        {
          it: String ->
          query.value = it
        }
      }
      OutlinedTextField(
        value = query.value,
        onValueChange = onValueChange,
        label = { Text("Search") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = { ClearSearchIcon(query)() },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
      )
      if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
      // Copied to a local so the null check smart-casts.
      val error = state.error
      if (error != null) {
        val onRetry = remember(vm) {
          {
            vm.reloadLibrary()
          }
        }
        // showingCached is true when an older library value is still available beside the error.
        ErrorNotice(error, showingCached = state.value != null, onRetry = onRetry)
      }

      // Empty messages need a loaded library, so a null value during a first load shows none.
      if (state.value != null && entries.isEmpty()) {
        Text(
          text = when {
            // A non-empty query is checked first, so zero filtered results read as No matches
            // rather than as an empty catalogue.
            query.value.isNotEmpty() -> "No matches"
            exercises -> "No exercises published"
            else -> "No songs published"
          },
        )
      }
    }
  }

}
