/*
 * Draws one plan as a titleMedium line giving its name and renders per allowance period.
 */
package art.lazying.musia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class PlanItemContent(
  private val items: List<CreatorPlan>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    i: Int,
  ): Unit {
    // Throws if the index is outside items.
    val item = items[i]
    Text("${item.name} · ${item.renders} renders per allowance period",
      style = MaterialTheme.typography.titleMedium,
    )
  }
}
