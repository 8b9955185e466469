// Stand-in for the content and creator server the app talks to: in memory, loopback only.
// Sign-in, billing verification, the agent and the renderer are plain stand-ins.
package art.lazying.musia.stubs

import art.lazying.musia.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.*
import java.nio.*
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.*
import javax.imageio.ImageIO
import kotlin.math.*
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.*

object StubServer {
    private var server: HttpServer? = null
    private var state = State()
    val failures: MutableMap<String, Int> = ConcurrentHashMap()
    @Volatile var verifyPurchases = false

    @Synchronized fun start(port: Int) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            executor = Executors.newFixedThreadPool(4) { Thread(it).apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
    }

    @Synchronized fun reset() {
        state = State()
        failures.clear()
        verifyPurchases = false
    }

    private fun handle(x: HttpExchange) = x.use {
        val res = try {
            val body = x.requestBody.readBytes().decodeToString()
            val segments = x.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val path = x.requestURI.path
            synchronized(this) {
                val left = failures[path] ?: 0
                if (x.requestMethod == "GET" && left > 0) {
                    failures[path] = left - 1
                    fail(503, "unavailable")
                }
                state.route(x.requestMethod, segments, body, x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            }
        } catch (e: Fail) {
            Res(e.status, """{"error":"${e.code}"}""".toByteArray())
        } catch (e: IllegalArgumentException) {
            Res(400, """{"error":"bad_request"}""".toByteArray())
        }
        x.responseHeaders.set("Content-Type", res.type)
        x.sendResponseHeaders(res.status, res.body.size.toLong())
        x.responseBody.write(res.body)
    }
}

private class Fail(val status: Int, val code: String) : Exception(code)
private class Res(val status: Int, val body: ByteArray, val type: String = "application/json")
private class Attempt(val challenge: String, val expires: Long, var owner: String? = null)
private class Note(val id: String, val song: String, val author: String, val text: String, val approved: Boolean = false)

private const val TERMS = "2026-01"
private val plans = listOf(CreatorPlan("free", "Free", 3), CreatorPlan("studio", "Studio", 30))
private val invitations = mapOf("MUSIA-INVITE-2026-ALPHA" to "studio")
private val products = listOf(BillingProduct("studio", "musia_studio_monthly"))
private val library = Library(1, listOf(
    LibraryItem("moon-river-demo", "Paper Moon", "song", "Musia Trio"), LibraryItem("sunrise", "Sunrise Walk", "song", "Musia Trio"),
    LibraryItem("first-pulse", "First Pulse", "exercise"), LibraryItem("steady-eighths", "Steady Eighths", "exercise"),
))
private val lessons = Lessons(listOf(
    Lesson("first-pulse", PracticeMode.Tap, "Tap the pulse", "Tap once on every beat.", listOf("Listen to four beats", "Tap along")),
))
private val wav by lazy {
    ByteBuffer.allocate(16044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(16036).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(16000)
        .apply { repeat(8000) { putShort((sin(2 * PI * 440 * it / 8000) * 8000).toInt().toShort()) } }.array()
}
private val png by lazy {
    System.setProperty("java.awt.headless", "true")
    val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 32, 32, IntArray(1024) { 0x3F51B5 }, 0, 32) }
    ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

private fun fail(status: Int, code: String): Nothing = throw Fail(status, code)
private inline fun <reified T> json(value: T) = Res(200, musiaJson.encodeToString(value).toByteArray())
private val done get() = Res(200, "{}".toByteArray())
private fun now() = System.currentTimeMillis() / 1000

private fun song(id: String): Song {
    val item = library.items.find { it.id == id } ?: fail(404, "not_found")
    val phrases = listOf(Phrase("p1", 0.0, 3.0, "Opening"), Phrase("p2", 3.0, 6.0, "Answer"), Phrase("p3", 6.0, 8.0, "Ending"))
    val lines = mapOf("en" to "Walk with me|into the light", "zh" to "和我一起走|走进光里", "ja" to "一緒に歩こう|光の中へ").flatMap { (language, text) ->
        text.split('|').mapIndexed { i, line -> CreatorLine(i * 4.0, i * 4.0 + 4, line, language) }
    }
    val chords = listOf("C", "G", "Am", "F").mapIndexed { i, name -> Chord(i * 2.0, i * 2.0 + 2, name) }
    return Song(id, item.title, "/media/cover.png", listOf("Full mix", "Backing track").mapIndexed { i, variant ->
        Asset(variant, "/media/$id-${i + 1}.wav", 8.0, 120, List(16) { Beat(it * 0.5) }, BeatConfidence("verified"), phrases, lines, chords)
    })
}

private fun fold(request: AgentRequest): AgentReply {
    val (brief, message) = request.brief to request.message.trim()
    val (key, value) = Regex("(?i)(title|style)\\s*:\\s*(.*)").matchEntire(message)?.destructured
        ?: return AgentReply("Added a lyrics line: $message", brief.copy(lyrics = listOf(brief.lyrics, message).filter { it.isNotEmpty() }.joinToString("\n")))
    val title = key.equals("title", true)
    return AgentReply("Set the ${if (title) "title" else "style"} to \"$value\".", if (title) brief.copy(title = value) else brief.copy(style = value))
}

private class State {
    val accounts = listOf("ada", "ben", "cy", "dee").associateWith { CreatorAccount(it, it.replaceFirstChar(Char::uppercase), plan = "free") }.toMutableMap()
    val attempts = HashMap<String, Attempt>()
    val sessions = HashMap<String, Pair<String, Long>>()
    val blocks = hashMapOf("ada" to mutableSetOf("dee"))
    val songs = listOf(
        seed("harbor-lights", "Harbor Lights", "ben"), seed("night-bus", "Night Bus", "ben"), seed("locked-demo", "Locked Demo", "cy", auth = true),
        seed("my-sketch", "My Sketch", "ada", "private", true), seed("hidden-tune", "Hidden Tune", "dee"),
    ).associateBy { it.id }
    val hearts = hashMapOf("harbor-lights" to mutableSetOf("cy", "dee"))
    val saves = HashMap<String, MutableSet<String>>()
    val notes = mutableListOf(Note("c1", "harbor-lights", "ben", "Lovely harbour mood.", true))
    val reports = mutableListOf<List<String>>()
    val jobs = LinkedHashMap<String, CreatorJob>()
    val entitlements = HashMap<String, Entitlement>()
    val purchases = HashMap<String, String>()
    var seq = 1

    fun author(id: String) = accounts.getValue(id).let { CreatorAuthor(it.id, it.name) }
    fun seed(id: String, title: String, by: String, visibility: String = "public", auth: Boolean = false) =
        CreatorSong(id, title, author(by), visibility, needsAuth = auth, audioUrl = "/media/creator/$id.wav")
    fun blocked(u: String?) = blocks[u].orEmpty()
    fun visible(t: CreatorSong, u: String?) = (t.visibility == "public" || t.author.id == u) && t.author.id !in blocked(u)
    fun tune(id: String, u: String?) = songs[id]?.takeIf { visible(it, u) } ?: fail(404, "not_found")
    fun view(t: CreatorSong, u: String?) = hearts[t.id].orEmpty().let {
        t.copy(mine = t.author.id == u, liked = u in it, likes = it.size, saved = u in saves[t.id].orEmpty())
    }
    fun attempt(id: String?) = attempts[id]?.takeIf { it.expires > now() } ?: fail(404, "unknown_attempt")
    fun mine(u: String) = jobs.filterKeys { it.startsWith("$u ") }.values
    fun toggle(map: HashMap<String, MutableSet<String>>, id: String, u: String, on: Boolean) =
        map.getOrPut(id) { mutableSetOf() }.let { if (on) it += u else it -= u }

    fun route(method: String, s: List<String>, body: String, token: String?): Res {
        val u = sessions[token]?.takeIf { it.second > now() }?.first
        fun me() = u ?: fail(401, "sign_in_required")
        fun acc() = accounts.getValue(me())
        fun update(change: (CreatorAccount) -> CreatorAccount) = done.also { accounts[me()] = change(acc()) }
        val o by lazy { musiaJson.parseToJsonElement(body).jsonObject }
        fun str(key: String) = o[key]?.jsonPrimitive?.contentOrNull
        fun active() = o["active"]?.jsonPrimitive?.booleanOrNull ?: fail(400, "bad_request")
        fun terms() = acc().termsAccepted || fail(403, "terms_required")
        val q = listOf(method) + s
        fun on(pattern: String) = pattern.split(' ', '/').let { p -> p.size == q.size && p.indices.all { p[it] == "*" || p[it] == q[it] } }
        return when {
            on("GET library") -> json(library)
            on("GET lessons") -> json(lessons)
            on("GET songs/*") -> json(song(s[1]))
            on("GET media/cover.png") -> Res(200, png, "image/png")
            on("GET media/creator/*") -> {
                val t = songs[s[2].removeSuffix(".wav")] ?: fail(404, "not_found")
                if (t.needsAuth && t.author.id != u) fail(403, "forbidden")
                Res(200, wav, "audio/wav")
            }
            on("GET media/*") && s[1].endsWith(".wav") -> Res(200, wav, "audio/wav")
            on("POST api/auth/native/start") -> {
                val id = UUID.randomUUID().toString()
                attempts[id] = Attempt(str("challenge") ?: fail(400, "bad_request"), now() + 600)
                json(NativeStart(id, "/auth/approve/$id", 600))
            }
            on("GET auth/approve/*") -> {
                attempt(s[2]).owner = "ada"
                Res(200, "Approved".toByteArray(), "text/plain")
            }
            on("POST api/auth/native/token") -> {
                val a = attempt(str("attempt"))
                val digest = MessageDigest.getInstance("SHA-256").digest(str("verifier").orEmpty().toByteArray())
                if (!digest.joinToString("") { "%02x".format(it) }.equals(a.challenge, true)) fail(400, "bad_verifier")
                val owner = a.owner ?: fail(409, "pending")
                attempts -= str("attempt")!!
                val token = UUID.randomUUID().toString() + UUID.randomUUID()
                sessions[token] = owner to now() + 3600
                json(NativeToken(token, 3600))
            }
            on("GET api/me") -> u?.let { accounts.getValue(it) }?.let { a ->
                val left = plans.first { it.id == a.plan }.renders - mine(a.id).count { it.state != "cancelled" }
                json(CreatorMe(a.copy(renders = max(left, 0))))
            } ?: done
            on("GET api/capabilities") -> json(CreatorCapabilities(TERMS, true))
            on("GET api/plans") -> json(plans)
            on("POST api/terms/accept") -> update { it.copy(termsAccepted = str("version") == TERMS || fail(409, "terms_version_mismatch")) }
            on("POST api/invitations/redeem") -> update { it.copy(plan = invitations[str("code")?.trim()] ?: fail(404, "invalid_invitation")) }
            on("GET api/blocks") -> json(blocked(me()).map { author(it) })
            on("POST api/accounts/*/block") -> done.also { toggle(blocks, me(), accounts[s[2]]?.id ?: fail(404, "not_found"), active()) }
            on("GET api/songs") -> json(CreatorSongs(songs.values.filter { visible(it, u) }.map { view(it, u) }))
            on("GET api/songs/*") -> json(view(tune(s[2], u), u))
            on("POST api/songs/*/like") -> done.also { toggle(hearts, tune(s[2], me()).id, me(), active()) }
            on("POST api/songs/*/save") -> done.also { toggle(saves, tune(s[2], me()).id, me(), active()) }
            on("POST api/songs/*/report") -> done.also { reports += listOf(tune(s[2], me()).id, me(), str("reason").orEmpty()) }
            on("POST api/songs/*/comments") -> done.also {
                val t = tune(s[2], me())
                terms()
                notes += Note("c${++seq}", t.id, me(), str("text")?.trim()?.ifEmpty { null } ?: fail(400, "bad_request"))
            }
            on("GET api/songs/*/comments") -> tune(s[2], u).let { t ->
                json(notes.filter { it.song == t.id && (it.approved || it.author == u) }.map { CreatorComment(it.id, author(it.author), it.text, it.author == u) })
            }
            on("DELETE api/comments/*") -> done.also {
                val n = notes.find { it.id == s[2] } ?: fail(404, "not_found")
                if (n.author != me()) fail(403, "not_owner")
                notes -= n
            }
            on("GET api/jobs") -> json(mine(me()).toList())
            on("POST api/renders/*") -> {
                terms()
                val title = musiaJson.decodeFromString<RenderRequest>(body).brief.title
                json(jobs.getOrPut("${me()} ${s[2]}") { CreatorJob("job-${jobs.size + 1}", "queued", title) })
            }
            on("POST api/jobs/*/cancel") -> done.also {
                val (key, job) = jobs.entries.find { it.value.id == s[2] && it.key.startsWith("${me()} ") } ?: fail(404, "not_found")
                jobs[key] = job.copy(state = if (job.state == "queued") "cancelled" else fail(409, "not_queued"))
            }
            on("POST api/agent") -> json(fold(musiaJson.decodeFromString<AgentRequest>(body)))
            on("GET api/billing/catalog") -> json(BillingCatalog(entitlements[me()] ?: Entitlement("free", "active"),
                BillingCapabilities(BillingCapability(false, true, "store_not_configured")), products))
            on("POST api/billing/google/verify") -> {
                val owner = me()
                val tier = products.find { it.googleProductId == str("productId") }?.tier
                val ok = StubServer.verifyPurchases && tier != null && purchases.getOrPut(str("token") ?: fail(400, "bad_request")) { owner } == owner
                if (ok) entitlements[owner] = Entitlement(tier!!, "active", now() + 30 * 86400, "stand-in")
                json(BillingVerification(ok))
            }
            else -> fail(404, "not_found")
        }
    }
}
