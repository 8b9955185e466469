package art.lazying.musia

/**
 * Default plan key function that returns null for every plan.
 */
internal object DefaultPlanItemKey : (CreatorPlan) -> Any? {
  override fun invoke(
    plan: CreatorPlan,
  ): Any? = null
}
