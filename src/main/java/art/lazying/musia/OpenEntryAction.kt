/*
 * A reusable click callback that passes one entry's id to open.
 */
package art.lazying.musia

internal class OpenEntryAction(
  private val open: (String) -> Unit,
  private val entry: LibraryItem
): () -> Unit {
  override fun invoke() {
    open(entry.id)
  }
}
