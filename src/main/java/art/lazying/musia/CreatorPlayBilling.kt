/*
 * Connects to Google Play Billing, matches the server's billing catalog against Play subscription
 * offers, and launches purchases. Results from a purchase or restore are first saved as pending
 * purchases in the creator store. They are then posted one by one to the server for verification
 * inside CreatorViewModel.run, and each verified one is removed. All UI-facing values are Compose
 * state, so screens update as setup, offers and verification progress.
 */
package art.lazying.musia

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pairs a catalog product with the Play offer whose base plan matches it; price is the last
 * pricing phase's formatted price.
 */
class MonthlyOffer(val product: BillingProduct, val price: String, val details: ProductDetails, val offerToken: String)

/** Google Play subscriptions for creator plans; every purchase is verified by the server. */
class CreatorPlayBilling(context: Context, private val creator: CreatorViewModel) : PurchasesUpdatedListener {
    var catalog by mutableStateOf<BillingCatalog?>(null)
        private set
    var status by mutableStateOf("Connecting to Google Play…")
        private set
    var working by mutableStateOf(false)
        private set
    var offers by mutableStateOf(emptyList<MonthlyOffer>())
        private set
    private var ready by mutableStateOf(false)
    val canPurchase
        get() = ready && creator.capabilities?.salesEnabled == true && catalog?.capabilities?.google?.purchase == true

    private val client = BillingClient.newBuilder(context).setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()

    /**
     * The connection starts on construction, and offers are queried only after setup reports OK.
     */
    init {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                ready = result.responseCode == BillingClient.BillingResponseCode.OK
                status = if (ready) "Google Play is ready." else unavailable(result)
                if (ready) refreshOffers()
            }

            override fun onBillingServiceDisconnected() {
                // Nothing here reconnects; ready stays false until a later setup succeeds.
                ready = false
                status = "Google Play disconnected."
            }
        })
    }

    private fun unavailable(result: BillingResult) = "Google Play is unavailable (${result.debugMessage.ifEmpty { "code ${result.responseCode}" }})."

    internal fun refresh(session: CreatorSession) {
        // Runs inside creator.run work and blocks on the network; offers refresh only while Play
        // is connected.
        catalog = creator.get<BillingCatalog>("/api/billing/catalog", session)
        if (ready) refreshOffers()
    }

    fun refreshOffers() {
        // Products without a Google product id are never queried.
        val products = catalog?.products.orEmpty().filter { it.googleProductId.isNotEmpty() }
        if (!ready || products.isEmpty()) return
        val query = products.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it.googleProductId).setProductType(BillingClient.ProductType.SUBS).build()
        }
        // Offers is replaced wholesale by the matches; details with no catalog product or no
        // matching base plan are dropped.
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(query).build()) { _, details ->
            offers = details.mapNotNull { detail ->
                val product = products.firstOrNull { it.googleProductId == detail.productId } ?: return@mapNotNull null
                val offer = detail.subscriptionOfferDetails?.firstOrNull { it.basePlanId == product.googleBasePlanId } ?: return@mapNotNull null
                // The last phase is taken as the recurring price, after any introductory phases.
                MonthlyOffer(product, offer.pricingPhases.pricingPhaseList.last().formattedPrice, detail, offer.offerToken)
            }
        }
    }

    fun purchase(activity: Activity, productId: String) {
        // Does nothing if no offer was loaded for that product.
        val offer = offers.firstOrNull { it.product.googleProductId == productId } ?: return
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(offer.details).setOfferToken(offer.offerToken).build()
        val result = client.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).setObfuscatedAccountId(creator.account?.id.orEmpty()).build(),
        )
        if (result.responseCode != BillingClient.BillingResponseCode.OK) status = unavailable(result)
    }

    fun restore() {
        if (!ready) {
            status = "Google Play is unavailable, so no purchases can be restored."
            return
        }
        working = true
        // Owned subscriptions go through the same path as new purchases, so restore also saves and
        // verifies them.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { result, purchases ->
            onPurchasesUpdated(result, purchases)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        val owner = creator.account?.id
        // Signed-out users and failed or cancelled flows stop here without storing anything.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || owner == null) {
            working = false
            status = if (owner == null) "Sign in before buying or restoring." else unavailable(result)
            return
        }
        // Saved before any network call, so an unverified purchase survives a failure or restart
        // and is retried next time; distinct drops repeats from earlier restores.
        val kept = purchases.orEmpty().map { PendingPurchase(owner, it.products.first(), it.purchaseToken) }
        creator.store.update { it.copy(purchases = (it.purchases + kept).distinct()) }
        working = true
        creator.run { session, _ ->
            try {
                // Verifies every stored purchase for the session owner, including ones left from
                // earlier attempts, not only the new ones.
                val waiting = creator.store.data.value.purchases.filter { it.owner == session?.owner }
                val verified = waiting.count { pending ->
                    val answer = musiaJson.decodeFromString<BillingVerification>(
                        CreatorApi.request(
                            "/api/billing/google/verify", session, "POST",
                            CreatorApi.fields("productId" to JsonPrimitive(pending.productId), "token" to JsonPrimitive(pending.token)),
                        ),
                    )
                    // Only verified purchases leave the store; unverified ones stay pending.
                    if (answer.verified) creator.store.update { it.copy(purchases = it.purchases - pending) }
                    answer.verified
                }
                // With three waiting purchases and two verified this reads "2 of 3 purchases
                // verified."; an exception skips both the status and the refresh.
                status = "$verified of ${waiting.size} purchases verified."
                refresh(requireNotNull(session))
            } finally {
                // Cleared whether verification succeeds or throws.
                working = false
            }
        }
    }
}
