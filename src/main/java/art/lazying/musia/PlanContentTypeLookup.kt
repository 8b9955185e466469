package art.lazying.musia

/**
 * Returns the content type of the plan at an index by applying contentType.
 */
class PlanContentTypeLookup(
  private val items: List<CreatorPlan>,
  private val contentType: (CreatorPlan) -> Any?,
) : (Int) -> Any? {
  override fun invoke(
    i: Int,
  ): Any? = contentType(items[i])
}
