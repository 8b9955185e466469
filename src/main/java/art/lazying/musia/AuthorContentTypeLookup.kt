/*
 * Returns the content type of the author at an index by applying contentType.
 */
package art.lazying.musia

class AuthorContentTypeLookup(
  private val items: List<CreatorAuthor>,
  private val contentType: (CreatorAuthor) -> Any?,
) : (Int) -> Any? {
  override fun invoke(
    i: Int,
  ): Any? = contentType(items[i])
}
