package art.lazying.musia

/**
 * Returns the content type of the product at an index by applying contentType.
 */
class ProductContentTypeLookup(
  private val items: List<BillingProduct>,
  private val contentType: (BillingProduct) -> Any?,
) : (Int) -> Any? {
  override fun invoke(
    i: Int,
  ): Any? = contentType(items[i])
}
