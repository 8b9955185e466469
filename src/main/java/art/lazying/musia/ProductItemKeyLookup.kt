package art.lazying.musia

/**
 * Returns the key of the product at an index by applying key.
 */
class ProductItemKeyLookup(
  private val items: List<BillingProduct>,
  private val key: ((item: BillingProduct) -> Any),
) : (Int) -> Any {
  override fun invoke(
    i: Int,
  ): Any = key(items[i])
}
