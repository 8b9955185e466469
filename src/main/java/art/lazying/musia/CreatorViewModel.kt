/*
 * Holds the creator account state and all creator network calls. A JSON LocalStore backs the
 * session, sign-in attempt, pending purchases and pending renders. Every action goes through run,
 * which captures the session and account epoch at call time and does the work on Dispatchers.IO.
 * Results are applied only if requireCurrent shows that neither has changed. Sign-in is split in
 * two: signIn opens the browser with a hashed verifier challenge, and finishSignIn later trades
 * the stored attempt for a token, bumps the epoch and reloads everything.
 */
package art.lazying.musia

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

class CreatorViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Persisted in the app's private files, so the session and pending work survive restarts.
     */
    val store = LocalStore(File(application.filesDir, "creator.json"), CreatorSecrets.serializer(), CreatorSecrets())
    /**
     * expiresAt and now() are both in seconds; an expired session reads as null everywhere.
     */
    val session get() = store.data.value.session?.takeIf { it.expiresAt > now() }
    private val busyState = mutableStateOf(false)
    val busy get() = busyState.value
    /**
     * Incremented on every completed sign-in, so work started under an earlier account fails
     * requireCurrent.
     */
    var accountEpoch by mutableLongStateOf(0L)
        private set
    var account by mutableStateOf<CreatorAccount?>(null)
        private set
    var capabilities by mutableStateOf<CreatorCapabilities?>(null)
        private set
    var plans by mutableStateOf(emptyList<CreatorPlan>())
        private set
    var blocks by mutableStateOf(emptyList<CreatorAuthor>())
        private set
    var songs by mutableStateOf(emptyList<CreatorSong>())
        private set
    var comments by mutableStateOf(emptyList<CreatorComment>())
        private set
    var jobs by mutableStateOf(emptyList<CreatorJob>())
        private set
    var brief by mutableStateOf(SongBrief())
        private set
    var chat by mutableStateOf(emptyList<AgentMessage>())
        private set
    var selected by mutableStateOf<CreatorSong?>(null)
        internal set
    var message by mutableStateOf<String?>(null)
    val billing = CreatorPlayBilling(application, this)

    init {
        refreshAccount()
        refreshSongs()
    }

    fun setBusy(value: Boolean) {
        busyState.value = value
    }

    /**
     * True only if no sign-in completed since capture and the live session equals the captured
     * one; an expiry in between also counts as a change.
     */
    fun current(epoch: Long, session: CreatorSession?) = epoch == accountEpoch && session == this.session

    /**
     * Throws with the message stale instead of letting outdated work apply its result.
     */
    fun requireCurrent(epoch: Long, session: CreatorSession?) = check(current(epoch, session)) { "stale" }

    fun error(cause: Throwable) {
        // Falls back to the exception's string when it has no message.
        message = cause.message ?: cause.toString()
    }

    internal fun run(work: suspend (CreatorSession?, Long) -> Unit) {
        setBusy(true)
        // Captured on the calling thread before launching, so the work sees the state as of the
        // call.
        val epoch = accountEpoch
        val captured = session
        viewModelScope.launch(Dispatchers.IO) { action(work, captured, epoch) }
    }

    /**
     * Performs a blocking GET and decodes the body as T, so it belongs inside run work.
     */
    internal inline fun <reified T> get(path: String, session: CreatorSession?): T =
        musiaJson.decodeFromString(CreatorApi.request(path, session))

    fun signIn() = run { _, _ ->
        val verifier = UUID.randomUUID().toString()
        // The verifier stays on the device; only its SHA-256 digest, as lowercase hex, goes to the
        // server.
        val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()).joinToString("") { "%02x".format(it) }
        val start = musiaJson.decodeFromString<NativeStart>(
            CreatorApi.request("/api/auth/native/start", null, "POST", CreatorApi.fields("challenge" to JsonPrimitive(challenge))),
        )
        // The attempt id, verifier and absolute expiry in seconds are stored so finishSignIn can
        // complete the sign-in later.
        store.update { it.copy(attempt = NativeAttempt(start.attempt, verifier, now() + start.expiresIn)) }
        // The server-supplied URL goes through originUrl, so only a page on the configured origin
        // opens; NEW_TASK is needed to start an activity from an application context.
        getApplication<Application>().startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(CreatorApi.originUrl(start.url))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun finishSignIn() {
        val attempt = store.data.value.attempt ?: return
        // An expired attempt is cleared and nothing is sent.
        if (attempt.expiresAt <= now()) return store.update { it.copy(attempt = null) }
        run { _, _ ->
            val token = musiaJson.decodeFromString<NativeToken>(
                CreatorApi.request(
                    "/api/auth/native/token", null, "POST",
                    CreatorApi.fields("attempt" to JsonPrimitive(attempt.attempt), "verifier" to JsonPrimitive(attempt.verifier)),
                ),
            )
            // Owner stays empty until /api/me returns the account id, which is then stored with
            // the session.
            val pending = CreatorSession(token.token, "", now() + token.expiresIn)
            val owner = requireNotNull(get<CreatorMe>("/api/me", pending).account).id
            store.update { it.copy(session = pending.copy(owner = owner), attempt = null) }
            // Bumped after the new session is stored, so any in-flight work from before the
            // sign-in is treated as stale.
            accountEpoch++
            refreshAccount()
            refreshSongs()
        }
    }

    fun acceptTerms() = run { session, epoch ->
        accountMutation(CreatorApi.path("api", "terms", "accept"), CreatorApi.fields("version" to JsonPrimitive(capabilities?.termsVersion)), session, epoch)
    }

    fun redeem(code: String) = run { session, epoch ->
        accountMutation(CreatorApi.path("api", "invitations", "redeem"), CreatorApi.fields("code" to JsonPrimitive(code)), session, epoch)
    }

    fun refreshAccount() = run { session, epoch ->
        val me = get<CreatorMe>("/api/me", session)
        val caps = get<CreatorCapabilities>("/api/capabilities", session)
        val plans = get<List<CreatorPlan>>("/api/plans", session)
        // All three fetches finish before the check, so a sign-in during any of them discards the
        // whole set.
        requireCurrent(epoch, session)
        account = me.account
        capabilities = caps
        this.plans = plans
        // Billing reloads only for a signed-in user.
        if (session != null) billing.refresh(session)
    }

    fun refreshBlocks() = run { session, epoch ->
        val blocks = get<List<CreatorAuthor>>("/api/blocks", requireNotNull(session))
        requireCurrent(epoch, session)
        this.blocks = blocks
    }

    fun refreshSongs() = run { session, epoch ->
        val songs = get<CreatorSongs>("/api/songs", session).songs
        requireCurrent(epoch, session)
        this.songs = songs
    }

    fun refreshComments() = run { session, epoch ->
        val song = selected ?: return@run
        val comments = get<List<CreatorComment>>(CreatorApi.path("api", "songs", song.id, "comments"), session)
        requireCurrent(epoch, session)
        // Drops the comments if another song was opened while they loaded.
        if (selected?.id == song.id) this.comments = comments
    }

    fun refreshJobs() = run { session, epoch ->
        requireNotNull(session)
        // Resends each stored render for this owner first; a send that throws stops the refresh
        // and leaves the rest stored.
        store.data.value.renders.filter { it.owner == session.owner }.forEach { sendRender(it, session) }
        val jobs = get<List<CreatorJob>>("/api/jobs", session)
        requireCurrent(epoch, session)
        this.jobs = jobs
    }

    fun select(song: CreatorSong?) {
        selected = song
        // Cleared at once so the old song's comments never show under the new one.
        comments = emptyList()
        if (song != null) refreshComments()
    }

    fun comment(song: CreatorSong, text: String) = run { session, epoch ->
        songMutation(song, "comments", CreatorApi.fields("text" to JsonPrimitive(text)), session, epoch)
    }

    /**
     * Sends the opposite of the current liked flag, so each tap toggles it.
     */
    fun like(song: CreatorSong) = run { session, epoch ->
        songMutation(song, "like", CreatorApi.fields("active" to JsonPrimitive(!song.liked)), session, epoch)
    }

    fun save(song: CreatorSong) = run { session, epoch ->
        songMutation(song, "save", CreatorApi.fields("active" to JsonPrimitive(!song.saved)), session, epoch)
    }

    fun report(song: CreatorSong, reason: String) = run { session, epoch ->
        songMutation(song, "report", CreatorApi.fields("reason" to JsonPrimitive(reason)), session, epoch)
    }

    fun removeComment(comment: CreatorComment) = run { session, epoch -> deleteComment(comment.id, session, epoch) }

    fun blockAuthor(id: String, active: Boolean) = run { session, epoch -> block(id, active, session, epoch) }

    fun cancelJob(job: CreatorJob) = run { session, epoch -> cancel(job, session, epoch) }

    /**
     * The player callback is posted to the main dispatcher because run work executes on IO.
     */
    fun play(song: CreatorSong, play: (CreatorSong, CreatorSession?) -> Unit) = run { session, epoch ->
        openAudio(song, session, epoch) { opened, with -> viewModelScope.launch(Dispatchers.Main) { play(opened, with) } }
    }

    fun send(text: String) = run { session, epoch ->
        val reply = musiaJson.decodeFromString<AgentReply>(
            CreatorApi.request("/api/agent", session, "POST", musiaJson.encodeToString(AgentRequest(text, brief, chat))),
        )
        requireCurrent(epoch, session)
        // The user's message and the reply are appended together, only after the reply arrives.
        chat = chat + AgentMessage("user", text) + AgentMessage("assistant", reply.message)
        brief = reply.brief
    }

    fun render() = run { session, epoch ->
        requireNotNull(session)
        // A random key names the render in the URL path, so a resend after a failure targets the
        // same key.
        val pending = RenderPending(session.owner, UUID.randomUUID().toString(), musiaJson.encodeToString(RenderRequest(brief)))
        // Stored before sending; if the POST throws, the entry stays for refreshJobs to retry.
        store.update { it.copy(renders = it.renders + pending) }
        sendRender(pending, session)
        requireCurrent(epoch, session)
        refreshJobs()
        refreshAccount()
    }

    private fun sendRender(pending: RenderPending, session: CreatorSession) {
        CreatorApi.request(CreatorApi.path("api", "renders", pending.key), session, "POST", pending.body)
        // Removed only after the request returns without an error.
        store.update { it.copy(renders = it.renders - pending) }
    }

    /**
     * Unix time in whole seconds, matching expiresAt.
     */
    private fun now() = System.currentTimeMillis() / 1000
}
