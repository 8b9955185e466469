package art.lazying.musia

/**
 * Default author key function that returns null for every author.
 */
internal object DefaultAuthorItemKey : (CreatorAuthor) -> Any? {
  override fun invoke(
    author: CreatorAuthor,
  ): Any? = null
}
