package art.lazying.musia

import android.app.Application
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MusiaViewModel(application: Application) : AndroidViewModel(application) {
    val store = LocalStore(File(application.filesDir, "local.json"), LocalData.serializer(), LocalData())
    var library by mutableStateOf(LoadState<Library>())
        private set
    var lessons by mutableStateOf(LoadState<Lessons>())
        private set
    val song = mutableStateOf<Song?>(null)
    private val assetState = mutableStateOf<Asset?>(null)
    var asset: Asset?
        get() = assetState.value
        set(value) {
            record()
            assetState.value = value
            value?.let { prepare(CreatorApi.originUrl(it.audioUrl), null) }
        }
    var playback by mutableStateOf(PlaybackState())
        private set
    var loop: LoopRange?
        get() = playback.loop
        set(value) {
            playback = playback.copy(loop = value)
            value?.let { seek(it.start) }
        }
    var tapFeedback by mutableStateOf<String?>(null)
        private set
    private var rhythm = RhythmFeedback()
    private var clock = PlaybackClock()
    private var player: MediaPlayer? = null
    private var ticker: Job? = null

    init {
        reloadLibrary()
        reloadLessons()
    }

    fun reloadLibrary() = load({ library }, { library = it }, "/library")

    fun reloadLessons() = load({ lessons }, { lessons = it }, "/lessons")

    private inline fun <reified T> load(crossinline get: () -> LoadState<T>, crossinline set: (LoadState<T>) -> Unit, path: String) {
        set(get().copy(loading = true))
        viewModelScope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { musiaJson.decodeFromString<T>(CreatorApi.request(path, null)) } }
            set(result.fold({ LoadState(it) }, { get().copy(loading = false, error = it.message ?: it.toString()) }))
        }
    }

    fun open(id: String) {
        viewModelScope.launch {
            try {
                val opened = withContext(Dispatchers.IO) { musiaJson.decodeFromString<Song>(CreatorApi.request(CreatorApi.path("songs", id), null)) }
                record()
                song.value = opened
                asset = opened.assets.firstOrNull()
                store.update { data ->
                    val (earlier, others) = data.history.partition { it.id == opened.id }
                    data.copy(history = listOf(earlier.firstOrNull() ?: HistoryEntry(opened.id, opened.title)) + others)
                }
            } catch (cause: Exception) {
                library = library.copy(error = cause.message ?: cause.toString())
            }
        }
    }

    fun openCreatorSong(song: CreatorSong, session: CreatorSession?) {
        record()
        val opened = Asset("Creator", song.audioUrl)
        this.song.value = Song(song.id, song.title, null, listOf(opened))
        assetState.value = opened
        prepare(CreatorApi.originUrl(song.audioUrl), session)
    }

    private fun prepare(url: String, session: CreatorSession?) {
        player?.release()
        ticker?.cancel()
        rhythm = RhythmFeedback()
        tapFeedback = null
        playback = PlaybackState()
        val headers = session?.let { mapOf("Authorization" to "Bearer ${it.token}") }.orEmpty()
        player = MediaPlayer().apply {
            setDataSource(getApplication(), Uri.parse(url), headers)
            setOnPreparedListener {
                playback = playback.copy(connected = true)
                togglePlayback()
            }
            setOnCompletionListener { pause() }
            prepareAsync()
        }
    }

    fun togglePlayback() {
        val player = player ?: return
        if (playback.playing) return pause()
        player.start()
        playback = playback.copy(playing = true)
        applySpeed()
        ticker = viewModelScope.launch {
            while (playback.playing) {
                clock.sample(SystemClock.uptimeMillis(), true)
                val position = player.currentPosition.toLong()
                val loop = playback.loop
                if (loop != null && position >= loop.end * 1000) seek(loop.start)
                playback = playback.copy(positionMs = position)
                delay(100)
            }
        }
    }

    private fun pause() {
        player?.takeIf { playback.playing }?.pause()
        ticker?.cancel()
        playback = playback.copy(playing = false)
        record()
    }

    fun pauseForLesson() = pause()

    private fun seek(seconds: Double) {
        player?.seekTo((seconds * 1000).toInt())
        playback = playback.copy(positionMs = (seconds * 1000).toLong())
    }

    private fun record() {
        clock.sample(SystemClock.uptimeMillis(), false)
        val played = clock.playedMs
        clock = PlaybackClock()
        val id = song.value?.id ?: return
        if (played > 0) store.update { data -> data.copy(history = data.history.map { if (it.id == id) it.copy(playedMs = it.playedMs + played) else it }) }
    }

    fun setSpeed(speed: Float) {
        store.update { it.copy(preferences = it.preferences.copy(speed = speed)) }
        if (playback.playing) applySpeed()
    }

    private fun applySpeed() {
        player?.playbackParams = PlaybackParams().setSpeed(store.data.value.preferences.speed)
    }

    fun setMode(mode: PracticeMode) = store.update { it.copy(preferences = it.preferences.copy(mode = mode)) }

    fun lyricLanguage(language: String) = store.update {
        val languages = it.preferences.lyricLanguages
        it.copy(preferences = it.preferences.copy(lyricLanguages = if (language in languages) languages - language else languages + language))
    }

    fun tap() {
        val bpm = asset?.bpm ?: return
        val position = player?.currentPosition ?: return
        rhythm.tap(position / 1000.0, SystemClock.uptimeMillis() / 1000.0, bpm)
        tapFeedback = "Mean offset ${rhythm.averageOffset.roundToInt()} ms · bias ${rhythm.bias.roundToInt()} ms · " +
            "in time ${rhythm.inTimePercent(bpm)?.let { "$it%" } ?: "after 4 taps"}"
    }

    override fun onCleared() {
        pause()
        player?.release()
    }
}
