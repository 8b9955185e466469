/*
 * Shows a close action that empties the shared query text, and shows it only while that text is
 * non-empty.
 */
package art.lazying.musia

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ClearSearchIcon(
  private val query: MutableState<String>
) {

  @Composable
  operator fun invoke() {
    if (query.value.isNotEmpty()) {
      // Remembered per query state, so recompositions reuse one lambda.
      val clearSearch = remember(query) {
        {
          query.value = ""
        }
      }
      IconAction("Clear search", Icons.Default.Close, onClick = clearSearch)
    }
  }

}
