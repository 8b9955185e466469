/*
 * Draws one author row as a Material ListItem, filling its headline and trailing slots from the
 * author at the given index and from the view model.
 */
package art.lazying.musia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

class AuthorItemContent(
  private val items: List<CreatorAuthor>,
  private val vm: CreatorViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    i: Int,
  ): Unit {
    // Throws if the index is outside items.
    val author = items[i]
    ListItem(headlineContent = {
        CreatorAuthorHeadline(author)
      },
      trailingContent = {
        CreatorAuthorTrailing(vm, author)
      },
    )
  }
}
