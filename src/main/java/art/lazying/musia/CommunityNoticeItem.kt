/*
 * Renders CreatorNotice from the shared view model as one lazy list item.
 */
package art.lazying.musia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CommunityNoticeItem(
  private val vm: CreatorViewModel,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
  ): Unit {
    CreatorNotice(vm)
  }
}
