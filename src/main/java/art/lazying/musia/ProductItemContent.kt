/*
 * Draws one billing product as a full-width outlined card. It finds the matching offer among the
 * billing offers by Google product id, then hands the product, that offer, context, billing,
 * secrets state and account to CreatorProductCardContent.
 */
package art.lazying.musia

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

class ProductItemContent(
  private val items: List<BillingProduct>,
  private val billing: CreatorPlayBilling,
  private val context: Context,
  private val secrets: State<CreatorSecrets?>,
  private val account: CreatorAccount,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    i: Int,
  ): Unit {
    val item = items[i]
    // Only the first offer with an equal Google product id is used; with no match the offer passed
    // on is null.
    val offer = billing.offers.firstOrNull {
      it.product.googleProductId == item.googleProductId
    }
    OutlinedCard(Modifier.fillMaxWidth()) {
      CreatorProductCardContent(item,
        offer,
        context,
        billing,
        secrets,
        account,
      )
    }
  }
}
