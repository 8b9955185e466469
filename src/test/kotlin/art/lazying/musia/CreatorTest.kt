package art.lazying.musia

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import art.lazying.musia.stubs.StubServer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class CreatorTest {
    init {
        startHost()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val creator get() = ViewModelProvider(rule.activity)[CreatorViewModel::class.java]
    private val secrets get() = creator.store.data.value

    private fun signIn(terms: Boolean = false) {
        listOf("Settings", "Creator account", "Sign in").forEach(::press)
        val app = shadowOf(rule.activity.application)
        until { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertNotNull(secrets.attempt)
        URI(intent.dataString).toURL().readText()
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.await("Ada · free")
        if (terms) rule.runOnUiThread { creator.acceptTerms() }
        until { creator.account?.termsAccepted == terms }
    }

    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    private fun press(text: String) {
        until { !creator.busy }
        rule.tap(text)
    }

    private fun find(matcher: SemanticsMatcher) = rule.onNode(matcher).also { until { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() } }

    private fun type(label: String, text: String) = find(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun signInAndStaleResults() {
        val epoch = creator.accountEpoch
        signIn()
        assertNull(secrets.attempt)
        assertEquals("ada", secrets.session?.owner)
        runBlocking { creator.action({ s, e -> creator.requireCurrent(e, s); creator.message = "applied" }, null, epoch) }
        assertNull(creator.message)
        assertThrows(CancellationException::class.java) { runBlocking { creator.action({ _, _ -> throw CancellationException() }, creator.session, creator.accountEpoch) } }
        assertNull(creator.message)
        creator.store.update { it.copy(attempt = NativeAttempt("old", "v", 1)) }
        rule.runOnUiThread { creator.finishSignIn() }
        assertNull(secrets.attempt)
        creator.store.update { it.copy(session = it.session?.copy(expiresAt = 1)) }
        assertNull(creator.session)
    }

    @Test
    fun termsInvitationAndBlocks() {
        signIn()
        val accept = find(hasText("Accept current creator terms")).assertIsNotEnabled()
        press("Accept current creator terms")
        accept.assertIsEnabled().performClick()
        until { creator.account?.termsAccepted == true }
        type("Creator invitation code", "MUSIA-INVITE-2026-BETA")
        press("Redeem creator invitation")
        rule.await("invalid_invitation")
        press("Refresh blocks")
        rule.await("Dee")
        press("Unblock")
        until { !rule.shows("Dee") && creator.songs.any { it.title == "Hidden Tune" } }
    }

    @Test
    fun billingWithoutStore() {
        signIn()
        rule.await("free · active")
        rule.await("store not configured")
        find(hasText("Subscribe with Google Play")).assertIsNotEnabled()
        press("Restore Google Play purchases")
        rule.await("Google Play is unavailable, so no purchases can be restored.")
        assertEquals("free", creator.billing.catalog?.entitlement?.tier)
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        val purchase = Purchase("""{"productId":"musia_studio_monthly","purchaseToken":"t1","purchaseState":1}""", "sig")
        rule.runOnUiThread { creator.billing.onPurchasesUpdated(ok, mutableListOf(purchase)) }
        rule.await("0 of 1 purchases verified.")
        assertEquals(listOf(PendingPurchase("ada", "musia_studio_monthly", "t1")), secrets.purchases)
        StubServer.verifyPurchases = true
        rule.runOnUiThread { creator.billing.onPurchasesUpdated(ok, mutableListOf(purchase)) }
        rule.await("1 of 1 purchases verified.")
        rule.await("studio · active")
        assertEquals(emptyList<PendingPurchase>(), secrets.purchases)
    }

    @Test
    fun chatRenderAndCancel() {
        signIn(terms = true)
        press("Create")
        type("Message the agent", "title: Sea Song")
        press("Send")
        rule.await("Brief: Sea Song", true)
        rule.await("assistant: Set the title to \"Sea Song\".")
        press("Render song")
        rule.await("queued")
        val pending = RenderPending("ada", "k1", musiaJson.encodeToString(RenderRequest(SongBrief("Again"))))
        repeat(2) {
            creator.store.update { it.copy(renders = it.renders + pending) }
            press("Refresh jobs")
            until { secrets.renders.isEmpty() && creator.jobs.size == 2 }
        }
        val queued = creator.jobs.first()
        press("Cancel")
        rule.await("cancelled")
        rule.runOnUiThread { creator.cancelJob(queued) }
        rule.await("not_queued")
    }

    @Test
    fun communityDetail() {
        signIn(terms = true)
        press("Community")
        press("Harbor Lights")
        press("Heart (2)")
        rule.await("Unheart (3)")
        type("Comment", "Sunny")
        press("Send")
        rule.await("Comment submitted for moderation. Refresh before retrying.")
        rule.await("Sunny")
        press("Delete")
        until { !rule.shows("Sunny") }
        press("Block author")
        press("Confirm")
        until { creator.songs.none { it.author.id == "ben" } && !rule.shows("Harbor Lights") }
        press("Locked Demo")
        creator.message = null
        press("Play")
        until { creator.message != null }
        assertTrue(rule.shows("All songs"))
        press("All songs")
        press("My Sketch")
        press("Play")
        rule.await("Pause")
        assertFalse(rule.shows("All songs"))
        assertEquals("my-sketch", ViewModelProvider(rule.activity)[MusiaViewModel::class.java].song.value?.id)
    }
}
