package art.lazying.musia

/**
 * Default product key function that returns null for every product.
 */
internal object DefaultProductItemKey : (BillingProduct) -> Any? {
  override fun invoke(
    product: BillingProduct,
  ): Any? = null
}
