/*
 * Builds the creator screens in Compose: the account page, the song-creation page and the
 * community song list with its detail view. Each screen reads state from CreatorViewModel and
 * sends user actions back to it. The network work happens there, and buttons are disabled while
 * vm.busy is true. The lazy lists end early with return@LazyColumn when the user is signed out or
 * has not accepted terms, showing only a prompt. Dialog flags for reporting and blocking live in
 * the community screen and are shared with the item composables that open them.
 */
package art.lazying.musia

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

private val screenPadding = PaddingValues(16.dp)
private val spacing = Arrangement.spacedBy(12.dp)

/**
 * Every screen's list starts with a large title followed by the community notice item.
 */
private fun LazyListScope.heading(title: String, vm: CreatorViewModel) {
    item { Text(title, style = MaterialTheme.typography.headlineLarge) }
    item { CommunityNoticeItem(vm)(this) }
}

/**
 * One list item holding the prompt text and a button that opens the account screen.
 */
private fun LazyListScope.accountPrompt(text: String, openAccount: () -> Unit) = item {
    Text(text)
    Button(openAccount) { Text("Open creator account") }
}

@Composable
internal fun CreatorAccountScreen(vm: CreatorViewModel, modifier: Modifier) {
    // State handed to AcceptTermsItem and RedeemInvitationItem, kept across recompositions.
    val accepted = remember { mutableStateOf(false) }
    val invitation = remember { mutableStateOf("") }
    val context = LocalContext.current
    val account = vm.account
    val (plans, blocks) = vm.plans to vm.blocks
    // Empty until the billing catalog has loaded, which leaves out all product items.
    val products = vm.billing.catalog?.products.orEmpty()
    LazyColumn(modifier, contentPadding = screenPadding, verticalArrangement = spacing) {
        heading("Creator account", vm)
        // An expired session counts as signed out, because vm.session already drops it.
        if (vm.session == null || account == null) {
            item { Button(vm::signIn, enabled = !vm.busy) { Text("Sign in") } }
            return@LazyColumn
        }
        item { Text("${account.name} · ${account.plan}", style = MaterialTheme.typography.titleLarge) }
        // The terms item shows only until the account records acceptance.
        if (!account.termsAccepted) item { AcceptTermsItem(vm, accepted) }
        item { RedeemInvitationItem(invitation, vm) }
        // Plans are keyed by id, so Compose keeps item state when the list changes.
        items(plans.size, PlanItemKeyLookup(plans) { it.id }, PlanContentTypeLookup(plans, DefaultPlanItemKey)) { PlanItemContent(plans)(this, it) }
        item { CreatorAccountBillingItem(vm.billing, vm)(this) }
        // Keyed as product:<tier>, so each tier must appear only once among the products.
        items(
            products.size, ProductItemKeyLookup(products) { "product:${it.tier}" }, ProductContentTypeLookup(products, DefaultProductItemKey),
        ) { ProductItemContent(products, vm.billing, context, vm.store.data, account)(this, it) }
        item { RestoreItem(vm.billing) }
        item { BlockedAccountsItem(vm) }
        // Blocked authors, keyed by id.
        items(blocks.size, AuthorItemKeyLookup(blocks) { it.id }, AuthorContentTypeLookup(blocks, DefaultAuthorItemKey)) { AuthorItemContent(blocks, vm)(this, it) }
    }
}

@Composable
internal fun CreatorAuthorHeadline(author: CreatorAuthor) = Text(author.name)

@Composable
internal fun CreatorAuthorTrailing(vm: CreatorViewModel, author: CreatorAuthor) =
    TextButton({ vm.blockAuthor(author.id, false) }, enabled = !vm.busy) { Text("Unblock") }

@Composable
internal fun ColumnScope.CreatorProductCardContent(
    item: BillingProduct,
    offer: MonthlyOffer?,
    context: Context,
    billing: CreatorPlayBilling,
    secrets: State<CreatorSecrets?>,
    account: CreatorAccount,
) {
    // Renders nothing until the stored creator secrets have loaded.
    val loaded = secrets.value ?: return
    PurchaseOfferCard(item, offer, context, billing, rememberUpdatedState(loaded), account)
}

@Composable
internal fun CreatorScreen(vm: CreatorViewModel, openAccount: () -> Unit, modifier: Modifier) {
    val text = remember { mutableStateOf("") }
    val session = vm.session
    // Runs again on every session change and, once a session exists, fetches jobs, which also
    // resends stored renders.
    LaunchedEffect(session) { if (session != null) vm.refreshJobs() }
    LazyColumn(modifier, contentPadding = screenPadding, verticalArrangement = spacing) {
        heading("Create", vm)
        // Creating requires both a live session and accepted terms.
        if (session == null || vm.account?.termsAccepted != true) {
            accountPrompt("Sign in and accept the creator terms to create songs.", openAccount)
            return@LazyColumn
        }
        item {
            Text("Brief: ${vm.brief.title.ifBlank { "Untitled" }} · ${vm.brief.style}", style = MaterialTheme.typography.titleMedium)
            Text(vm.brief.lyrics)
        }
        items(vm.chat) { Text("${it.role}: ${it.content}") }
        item {
            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text("Message the agent") })
            // The field is cleared as soon as the message is handed to the view model, before the
            // reply arrives.
            Button({ vm.send(text.value); text.value = "" }, enabled = text.value.isNotBlank() && !vm.busy) { Text("Send") }
            // Rendering is offered only once the brief has a title.
            Button(vm::render, enabled = vm.brief.title.isNotBlank() && !vm.busy) { Text("Render song") }
        }
        item { TextButton(vm::refreshJobs) { Text("Refresh jobs") } }
        // Keyed by job id; only queued jobs offer Cancel.
        items(vm.jobs, key = { it.id }) { job ->
            ListItem(
                headlineContent = { Text(job.title) },
                supportingContent = { Text(job.state) },
                trailingContent = { if (job.state == "queued") TextButton({ vm.cancelJob(job) }) { Text("Cancel") } },
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CreatorCommunityScreen(vm: CreatorViewModel, openAccount: () -> Unit, play: (CreatorSong, CreatorSession?) -> Unit, modifier: Modifier) {
    val comment = remember { mutableStateOf("") }
    val report = remember { mutableStateOf(false) }
    val block = remember { mutableStateOf(false) }
    val song = vm.selected
    val signedIn = vm.session != null
    // With a song open, system back returns to the list instead of leaving the screen.
    BackHandler(song != null) { vm.select(null) }
    LazyColumn(modifier, contentPadding = screenPadding, verticalArrangement = spacing) {
        // A null selection shows the song list; any other value shows the detail view for that
        // song.
        if (song == null) {
            heading("Community", vm)
            item { TextButton(vm::refreshSongs) { Text("Refresh songs") } }
            items(vm.songs, key = { it.id }) { item ->
                ListItem(
                    headlineContent = { Text(item.title) },
                    supportingContent = { Text("${item.author.name} · ${item.likes} hearts") },
                    modifier = Modifier.clickable { vm.select(item) },
                )
            }
            return@LazyColumn
        }
        item { CreatorSongHeaderItem(song, vm)(this) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Play works without sign-in; vm.play passes along the current session, which may
                // be null.
                Button({ vm.play(song, play) }) { Text("Play") }
                if (signedIn) {
                    OutlinedButton({ vm.like(song) }, enabled = !vm.busy) { LikeButtonContent(song)(this) }
                    OutlinedButton({ vm.save(song) }, enabled = !vm.busy) { SaveButtonContent(song)(this) }
                }
                TextButton({ vm.select(null) }) { Text("All songs") }
            }
        }
        // Signed-out users see this prompt instead of the comment and moderation item.
        if (!signedIn) accountPrompt("Sign in to heart, save, comment, report or block.", openAccount)
        // Delete appears only on the user's own comments.
        items(vm.comments, key = { it.id }) { item ->
            ListItem(
                headlineContent = { Text(item.text) },
                supportingContent = { Text(item.author.name) },
                trailingContent = { if (item.mine) TextButton({ vm.removeComment(item) }) { Text("Delete") } },
            )
        }
        if (signedIn) item { CreatorSongCommentsItem(comment, vm, song, report, block)(this) }
    }
    // Dialogs render outside the list and only while a song is open.
    if (song == null) return
    if (report.value) {
        // Remembered only while the dialog is in composition, so reopening it starts with an empty
        // reason.
        val reason = remember { mutableStateOf("") }
        // Confirm stays disabled until a non-blank reason is typed.
        Confirm("Report this song?", { vm.report(song, reason.value) }, report, reason.value.isNotBlank()) {
            OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Reason") })
        }
    }
    // Confirming blocks the author by id; the same call with false unblocks.
    if (block.value) Confirm("Block ${song.author.name}? Their songs leave your list.", { vm.blockAuthor(song.author.id, true) }, block)
}

@Composable
private fun Confirm(title: String, confirm: () -> Unit, shown: MutableState<Boolean>, enabled: Boolean = true, body: @Composable () -> Unit = {}) {
    AlertDialog(
        onDismissRequest = { shown.value = false },
        confirmButton = { TextButton({ confirm(); shown.value = false }, enabled = enabled) { Text("Confirm") } },
        dismissButton = { TextButton({ shown.value = false }) { Text("Cancel") } },
        title = { Text(title) },
        text = body,
    )
}

@Composable
internal fun CreatorSongModerationButtons(report: MutableState<Boolean>, song: CreatorSong, block: MutableState<Boolean>) {
    // Users cannot report or block their own songs.
    if (song.mine) return
    OutlinedButton({ report.value = true }) { Text("Report") }
    OutlinedButton({ block.value = true }) { Text("Block author") }
}
