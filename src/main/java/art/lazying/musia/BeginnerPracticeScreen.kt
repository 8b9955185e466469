/*
 * Runs two beginner practice screens in Compose: a Do-Re-Mi ear and singing drill, and a metronome
 * or chord-progression player. DoReMi turns the current target note into a frequency and plays it
 * through ToneTrack. It also records four seconds of microphone audio on a background dispatcher
 * for PitchPractice to score. PlanPractice renders a PracticePlan to samples off the main thread,
 * loops them through ToneTrack, and polls the play position every 50 ms to show the current beat
 * and chord. Each screen owns one ToneTrack through rememberPlayer, which releases it when the
 * screen leaves composition.
 */
package art.lazying.musia

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Indexed in step with semitones; the answer buttons and the round's target both use indices 0 to
 * 7.
 */
private val noteNames = listOf("Do", "Re", "Mi", "Fa", "Sol", "La", "Ti", "Do'")
/**
 * Semitone offsets above the base frequency for each note name, where 12 is one octave up.
 */
private val semitones = listOf(0, 2, 4, 5, 7, 9, 11, 12)
/**
 * Doubles as a state flag: while sung equals this text the Sing button is disabled.
 */
private const val listening = "Listening…"
private val gap = Arrangement.spacedBy(8.dp)

/**
 * Six characters per chord, one per string, drawn left to right by ChordDiagram: 'x' draws
 * nothing, '0' draws an open ring above the nut, and a digit draws a dot in that fret space.
 */
private val chordFrets = mapOf("Em" to "022000", "Am" to "x02210", "C" to "x32010", "F" to "133211", "G" to "320003")
/**
 * Only chords listed here get a barre bar, drawn from its fret, firstString and lastString.
 */
private val chordBarres = mapOf("F" to GuitarBarre(1, 1, 6, 1))

/**
 * The default targets are eight random note indices from 0 to 7, drawn once and kept across
 * recompositions.
 */
@Composable
internal fun BeginnerPracticeScreen(
    practice: Boolean,
    modifier: Modifier,
    mode: Int,
    targets: List<Int> = remember { List(8) { Random.nextInt(8) } },
) {
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), gap) {
        // Keying PlanPractice on mode drops its remembered plan, player and timer when the mode
        // changes; mode 1 selects the chord variant.
        if (practice) key(mode) { PlanPractice(mode == 1) } else DoReMi(targets)
    }
}

@Composable
private fun DoReMi(targets: List<Int>) {
    val context = LocalContext.current
    val player = rememberPlayer()
    val scope = rememberCoroutineScope()
    // The round restarts whenever a different targets list is passed in.
    var round by remember(targets) { mutableStateOf(PitchRound(targets)) }
    var sung by remember { mutableStateOf("") }
    // Each semitone multiplies the base by 2^(1/12); for the last note, 12 semitones, 261.63
    // doubles to 523.26.
    val hz = 261.63 * 2.0.pow(semitones[round.target] / 12.0)
    fun sing() {
        // Set before the coroutine starts, so the disabled button prevents a second recording from
        // starting.
        sung = listening
        scope.launch {
            val result = withContext(Dispatchers.Default) {
                // A recording that throws becomes null here and is reported as no clear pitch, as
                // is a null analysis.
                runCatching(::record).getOrNull()?.let { PitchPractice.analyze(it, hz) }
            }
            // For medianCents -12.6, 85 percent and 2.34 seconds this shows "-13 cents, 85% in
            // tune, 2.3 s voiced".
            sung = result?.run {
                "%+d cents, %d%% in tune, %.1f s voiced".format(medianCents.roundToInt(), inTunePercent, voicedSeconds)
            } ?: "No clear pitch"
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Receives the user's answer to the permission prompt; a grant starts recording straight
        // away.
        if (it) sing() else sung = "Microphone permission refused"
    }
    Row(Modifier, gap) {
        Button({ player.play(tone(hz), false) }) { Text("Hear") }
        OutlinedButton(enabled = sung != listening, onClick = {
            val mic = Manifest.permission.RECORD_AUDIO
            if (ContextCompat.checkSelfPermission(context, mic) == PackageManager.PERMISSION_GRANTED) sing()
            else permission.launch(mic)
        }) { Text("Sing") }
        // Enabled only after the current note is answered and before the round ends; it also
        // clears the sung result.
        OutlinedButton({ round = round.next(); sung = "" }, enabled = round.answer != null && !round.finished) {
            Text("Next")
        }
    }
    // Two rows of four buttons cover indices 0 to 3 and 4 to 7, and all are disabled once an
    // answer is chosen.
    for (row in 0..1) Row(Modifier, gap) {
        for (i in row * 4..row * 4 + 3) {
            val choose = { round = round.choose(i) }
            OutlinedButton(choose, Modifier.weight(1f), round.answer == null, contentPadding = PaddingValues(4.dp)) {
                Text(noteNames[i])
            }
        }
    }
    round.answer?.let { Text(if (it == round.target) "Right" else "It was ${noteNames[round.target]}") }
    Text("Score ${round.correct} / ${round.answered}")
    if (round.finished) Text("Finished")
    if (sung.isNotEmpty()) Text(sung)
}

@Composable
private fun PlanPractice(chords: Boolean) {
    val player = rememberPlayer()
    val scope = rememberCoroutineScope()
    var plan by remember { mutableStateOf(PracticePlan(progression = if (chords) 1 else 0)) }
    var playing by remember { mutableStateOf(false) }
    var time by remember { mutableDoubleStateOf(0.0) }
    // Restarted whenever playing flips; the loop exits on its next check after playing becomes
    // false.
    LaunchedEffect(playing) {
        while (playing) {
            time = player.seconds
            delay(50)
        }
    }
    // Every setting change, and Stop through change() with no arguments, halts audio, rewinds the
    // display to zero and builds a fresh plan.
    fun change(
        bpm: Int = plan.bpm,
        beats: Int = plan.beats,
        subdivision: Int = plan.subdivision,
        progression: Int = plan.progression,
        pattern: PracticePattern = plan.pattern,
    ) {
        player.stop()
        playing = false
        time = 0.0
        plan = PracticePlan(bpm, beats, subdivision, progression, pattern)
    }
    Row(Modifier, gap) {
        OutlinedButton({ change(plan.bpm - 5) }) { Text("-") }
        Text("${plan.bpm} bpm", Modifier.padding(top = 12.dp))
        OutlinedButton({ change(plan.bpm + 5) }) { Text("+") }
    }
    Row(Modifier, gap) {
        val meters = listOf(2, 3, 4, 6)
        // Cycles 2, 3, 4, 6 and back to 2; a beat count not in the list gives indexOf -1, which
        // also wraps to 2.
        OutlinedButton({ change(beats = meters[(meters.indexOf(plan.beats) + 1) % 4]) }) {
            Text("${plan.beats} beats")
        }
        // Cycles 1, 2, 3 and back: with 3, 3 % 3 + 1 gives 1.
        OutlinedButton({ change(subdivision = plan.subdivision % 3 + 1) }) { Text("Subdivision ${plan.subdivision}") }
    }
    if (chords) {
        Row(Modifier, gap) {
            for (i in 1..2) {
                // Only progressions 1 and 2 are offered; the chord mode starts on 1.
                FilterChip(plan.progression == i, { change(progression = i) }, { Text(PracticePlan.progressions[i]) })
            }
        }
        Row(Modifier, gap) {
            PracticePattern.entries.forEach { FilterChip(plan.pattern == it, { change(pattern = it) }, { Text(it.label) }) }
        }
    }
    Button({
        if (playing) change() else {
            playing = true
            val started = plan
            scope.launch {
                val audio = withContext(Dispatchers.Default) { started.audio() }
                // If Stop or a setting change happened while rendering, plan is a new object or
                // playing is false, so the rendered audio is dropped.
                if (playing && plan === started) player.play(audio, true)
            }
        }
    }) { Text(if (playing) "Stop" else "Play") }
    // One is added so the first beat reads as 1.
    Text("Beat ${plan.beat(time) + 1} / ${plan.beats}")
    plan.chord(time)?.let { current ->
        Text("Chord $current")
        Row(Modifier, gap) { PracticePlan.chordNames[plan.progression].forEach { ChordDiagram(it, it == current) } }
    }
}

@Composable
private fun ChordDiagram(name: String, current: Boolean) {
    // Chord names without a fret string draw nothing.
    val frets = chordFrets[name] ?: return
    val barre = chordBarres[name]
    val color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    val label = "$name chord diagram" + (barre?.let { ", barre at fret ${it.fret}" } ?: "")
    Column {
        Text(name, color = color)
        Canvas(Modifier.padding(top = 8.dp).size(40.dp, 48.dp).semantics { contentDescription = label }) {
            val dx = size.width / 5
            val dy = size.height / 4
            // Six strings at x = 0 to 5·dx; character 0 of the fret string lands on the leftmost
            // line.
            for (i in 0..5) drawLine(color, Offset(i * dx, 0f), Offset(i * dx, size.height))
            // Five lines bound four fret spaces; the top one is drawn thicker as the nut.
            for (i in 0..4) drawLine(color, Offset(0f, i * dy), Offset(size.width, i * dy), if (i == 0) 4f else 1f)
            barre?.let {
                val y = (it.fret - 0.5f) * dy
                // Strings are numbered from the right, string 6 at x = 0 and string 1 at x = 5·dx,
                // so the bar runs from lastString to firstString.
                val (from, to) = Offset((6 - it.lastString) * dx, y) to Offset((6 - it.firstString) * dx, y)
                drawLine(color, from, to, dx / 2, StrokeCap.Round)
            }
            // A digit d is centred at (d - 0.5)·dy, the middle of its fret space, so fret 3 lands
            // at 2.5·dy; open rings sit at -dy/3, above the canvas inside its 8 dp top padding.
            frets.forEachIndexed { i, fret ->
                if (fret == '0') drawCircle(color, dx / 5, Offset(i * dx, -dy / 3), style = Stroke(1f))
                else if (fret != 'x') drawCircle(color, dx / 3, Offset(i * dx, (fret - '0' - 0.5f) * dy))
            }
        }
    }
}

/**
 * Plays 16-bit mono PCM at 24 000 samples per second from a static AudioTrack, keeping at most one
 * track alive.
 */
private class ToneTrack {
    private var track: AudioTrack? = null
    /**
     * Converts the playback head from frames to seconds: 12 000 frames reads as 0.5 s, and no
     * track reads as 0.
     */
    val seconds get() = (track?.playbackHeadPosition ?: 0) / 24_000.0

    fun play(samples: ShortArray, loop: Boolean) {
        stop()
        // Two bytes per 16-bit sample, in native byte order as AudioTrack expects for PCM.
        val bytes = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
        bytes.asShortBuffer().put(samples)
        val format = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(24_000)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
        track = AudioTrack.Builder().setAudioFormat(format).setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(bytes.capacity()).build().apply {
                // In static mode the whole buffer is written before play starts.
                write(bytes, bytes.capacity(), AudioTrack.WRITE_BLOCKING)
                // A loop count of -1 repeats the full buffer until stop releases the track.
                if (loop) setLoopPoints(0, samples.size, -1)
                play()
            }
    }

    fun stop() {
        track?.release()
        track = null
    }
}

@Composable
private fun rememberPlayer(): ToneTrack {
    val player = remember { ToneTrack() }
    // Releases the track when the composable leaves, so sound does not outlive the screen.
    DisposableEffect(player) { onDispose(player::stop) }
    return player
}

/**
 * 18 000 samples at 24 000 Hz is 0.75 s at 40% of full scale; the last 2 400 samples fade
 * linearly, so sample 16 800 plays at half volume.
 */
private fun tone(hz: Double) = ShortArray(18_000) {
    (sin(2 * PI * hz * it / 24_000) * 0.4 * minOf(1.0, (18_000 - it) / 2_400.0) * Short.MAX_VALUE).toInt().toShort()
}

private fun record(): FloatArray {
    val rate = PitchPractice.sampleRate
    val (mono, format) = AudioFormat.CHANNEL_IN_MONO to AudioFormat.ENCODING_PCM_FLOAT
    // The size is in bytes; rate * 4 bytes holds one second of 4-byte float samples and is used
    // when the platform minimum is smaller.
    val buffer = maxOf(AudioRecord.getMinBufferSize(rate, mono, format), rate * 4)
    val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, rate, mono, format, buffer)
    val samples = FloatArray(rate * 4)
    try {
        recorder.startRecording()
        // Reads up to four seconds; a negative error code from read becomes an empty array rather
        // than an exception.
        return samples.copyOf(maxOf(0, recorder.read(samples, 0, samples.size, AudioRecord.READ_BLOCKING)))
    } finally {
        // Released even when startRecording or read throws.
        recorder.release()
    }
}
