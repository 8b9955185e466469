package art.lazying.musia

/**
 * Returns the key of the plan at an index by applying key.
 */
class PlanItemKeyLookup(
  private val items: List<CreatorPlan>,
  private val key: ((item: CreatorPlan) -> Any),
) : (Int) -> Any {
  override fun invoke(
    i: Int,
  ): Any = key(items[i])
}
