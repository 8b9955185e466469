/*
 * Returns the key of the author at an index by applying key.
 */
package art.lazying.musia

class AuthorItemKeyLookup(
  private val items: List<CreatorAuthor>,
  private val key: ((item: CreatorAuthor) -> Any),
) : (Int) -> Any {
  override fun invoke(
    i: Int,
  ): Any = key(items[i])
}
