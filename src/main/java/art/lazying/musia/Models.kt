package art.lazying.musia

import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

val musiaJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

data class LoadState<T>(val value: T? = null, val loading: Boolean = false, val error: String? = null)

@Serializable
data class LibraryItem(val id: String, val title: String, val kind: String, val artist: String = "")

@Serializable
data class Lesson(val songId: String, val mode: PracticeMode, val title: String, val body: String, val steps: List<String> = emptyList())

@Serializable
data class Song(val id: String, val title: String, val coverUrl: String? = null, val assets: List<Asset> = emptyList())

@Serializable
data class BeatConfidence(val beats: String = "unknown")

@Serializable
data class Asset(
    val variant: String,
    val audioUrl: String,
    val duration: Double = 0.0,
    val bpm: Int = 120,
    val beats: List<Beat> = emptyList(),
    val confidence: BeatConfidence = BeatConfidence(),
    val phrases: List<Phrase> = emptyList(),
    val lines: List<CreatorLine> = emptyList(),
    val chords: List<Chord> = emptyList(),
)

/** An A-B loop in seconds within an asset. */
data class LoopRange(val start: Double, val end: Double) {
    companion object {
        fun from(start: Double, end: Double, duration: Double): LoopRange? =
            if (start >= 0 && start < end && end <= duration) LoopRange(start, end) else null
    }
}

data class PlaybackState(
    val playing: Boolean = false,
    val connected: Boolean = false,
    val positionMs: Long = 0,
    val loop: LoopRange? = null,
)

@Serializable
data class Preferences(
    val mode: PracticeMode = PracticeMode.Listen,
    val speed: Float = 1f,
    val lyricLanguages: Set<String> = setOf("en"),
)

@Serializable
data class HistoryEntry(val id: String, val title: String, val playedMs: Long = 0)

@Serializable
data class LocalData(val preferences: Preferences = Preferences(), val history: List<HistoryEntry> = emptyList())

/** A JSON file of local data; an unreadable file is set aside and the default is used. */
class LocalStore<T>(private val file: File, private val serializer: KSerializer<T>, default: T) {
    var recoveryWarning: String? = null
        private set
    val data = mutableStateOf(read(default))

    private fun read(default: T): T = if (!file.exists()) default else try {
        musiaJson.decodeFromString(serializer, file.readText())
    } catch (cause: Exception) {
        file.renameTo(File(file.path + ".unreadable"))
        recoveryWarning = "Saved local data could not be read and was reset."
        default
    }

    fun update(change: (T) -> T) {
        data.value = change(data.value)
        file.writeText(musiaJson.encodeToString(serializer, data.value))
    }
}

@Serializable
data class SongBrief(val title: String = "", val style: String = "", val lyrics: String = "")

@Serializable
data class CreatorSong(
    val id: String,
    val title: String,
    val author: CreatorAuthor,
    val visibility: String = "public",
    val moderation: String = "approved",
    val needsAuth: Boolean = false,
    val mine: Boolean = false,
    val audioUrl: String = "",
    val liked: Boolean = false,
    val likes: Int = 0,
    val saved: Boolean = false,
)

@Serializable
data class CreatorComment(val id: String, val author: CreatorAuthor, val text: String, val mine: Boolean = false)

@Serializable
data class CreatorAccount(val id: String, val name: String, val termsAccepted: Boolean = false, val plan: String = "", val renders: Int = 0)

@Serializable
data class CreatorCapabilities(val termsVersion: String? = null, val salesEnabled: Boolean = false)

@Serializable
data class CreatorJob(val id: String, val state: String, val title: String = "")

@Serializable
data class PendingPurchase(val owner: String, val productId: String, val token: String)

@Serializable
data class CreatorSecrets(
    val session: CreatorSession? = null,
    val attempt: NativeAttempt? = null,
    val purchases: List<PendingPurchase> = emptyList(),
    val renders: List<RenderPending> = emptyList(),
)

@Serializable
data class Entitlement(val tier: String, val state: String, val expiresAt: Long? = null, val environment: String? = null)

@Serializable
data class BillingCatalog(
    val entitlement: Entitlement? = null,
    val capabilities: BillingCapabilities = BillingCapabilities(),
    val products: List<BillingProduct> = emptyList(),
)
