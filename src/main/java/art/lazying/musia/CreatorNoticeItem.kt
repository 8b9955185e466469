/*
 * Places CreatorNotice in a lazy list as a single item.
 */
package art.lazying.musia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.CreatorNoticeItem(vm: CreatorViewModel) {
    CreatorNotice(vm)
}
