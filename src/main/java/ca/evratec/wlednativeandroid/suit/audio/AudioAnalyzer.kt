package ca.evratec.wlednativeandroid.suit.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Microphone analysis: band levels, beats on a 4-beat bar, and a few-per-second
 * dynamics summary (energy, bass confidence, section).
 *
 * Mono 16-bit PCM at 16 kHz is cut into 20 ms hops. Per sample, one-pole low-passes split
 * the signal into bass (two poles at 150 Hz), mid (150..2500 Hz) and hi (above 2500 Hz).
 * Per hop:
 *  - levels: each band's rms over its own slowly decaying peak (a simple AGC), 0..1;
 *  - beats: a rise of the bass rms above 3 times its running mean rise, to a bass rms well
 *    above its running mean (see [musicMode]), at most one per 0.6 beat periods. Tempo is the mean of the last 8 inter-beat
 *    intervals that lie within 12 % of their median, folded into 60..200 BPM. A beat after
 *    a gap of several periods advances the bar by the missed beats; after 2 s without beats
 *    the next one starts a new bar;
 *  - clipping: a hop with more than 2 % of its samples at full scale holds the flag for 1.5 s.
 * Every 250 ms, energy is the mean power of the last 0.5 s mapped from -60..-15 dBFS to 0..1,
 * and the section follows it with hysteresis.
 * All callbacks run on the reading thread.
 */
class AudioAnalyzer {

    /** Per beat: time, tempo, position in the bar (0 = downbeat, then 1..3), and the share
     *  0..1 of the recent intervals that agree with the tempo. */
    var onBeat: (tsMs: Long, bpm: Int, subdiv: Int, confidence: Float) -> Unit = { _, _, _, _ -> }

    /** Per hop (50/s): band levels 0..1, then the hop's rms and peak as fractions of full scale. */
    var onLevel: (bass: Float, mid: Float, hi: Float, rms: Float, peak: Float) -> Unit = { _, _, _, _, _ -> }

    /** Every 250 ms: energy 0..1, bass confidence 0..1 (bass share of the band power, faded out
     *  below -40 dBFS), section LOW/MED/HIGH, and the loudness behind the energy in dBFS. */
    var onDynamics: (energy: Float, bassConfidence: Float, section: String, loudnessDb: Float) -> Unit =
        { _, _, _, _ -> }

    /** Set from the music classifier. In music mode a beat needs the bass rms at 1.5 times its
     *  running mean, outside it (speech, crowd noise, or no classifier yet) at twice, so noise
     *  drives almost no beats while soft kicks over a steady bass line count only in music. */
    @Volatile var musicMode: Boolean = false

    @Volatile var clippingActive: Boolean = false
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val aBass = onePole(150f)
    private val aSplit = onePole(2500f)
    private var lp1 = 0f; private var lp2 = 0f; private var lpSplit = 0f

    // Sums over the hop being filled.
    private var n = 0
    private var sBass = 0f; private var sMid = 0f; private var sHi = 0f; private var sAll = 0f
    private var peak = 0f
    private var fullScale = 0

    private val bandPeak = floatArrayOf(LEVEL_FLOOR, LEVEL_FLOOR, LEVEL_FLOOR)
    private var prevBassRms = 0f
    private var fluxAvg = 0f
    private var bassAvg = 0f
    private var lastBeatMs: Long? = null
    private var beatIndex = 0
    private val iois = ArrayDeque<Float>()
    private var periodMs = 0f
    private var tempoConfidence = 0f

    private val powRing = FloatArray(ENERGY_HOPS)
    private var powIdx = 0
    private var bassShare = 0f
    private var section = "LOW"
    private var lastDynamicsMs: Long? = null
    private var clippedUntilMs = 0L

    @SuppressLint("MissingPermission")
    fun start() {
        stop()
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Without RECORD_AUDIO some devices throw here, others return an uninitialized recorder.
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, max(minBuf, HOP * 2 * 8))
        } catch (e: Exception) {
            Log.w(TAG, "AudioRecord failed: ${e.message}")
            return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "AudioRecord not initialized (RECORD_AUDIO missing or mic busy)")
            rec.release()
            return
        }
        try { rec.startRecording() } catch (e: IllegalStateException) {
            Log.w(TAG, "startRecording failed: ${e.message}"); rec.release(); return
        }
        job = scope.launch {
            val buf = ShortArray(HOP)
            try {
                while (isActive) {
                    val got = rec.read(buf, 0, buf.size)
                    if (got < 0) { Log.w(TAG, "read error $got"); break }
                    if (got > 0) process(buf, got, System.currentTimeMillis())
                }
            } finally {
                // The loop owns the recorder, so it is never released under a running read.
                try { rec.stop() } catch (ignored: Throwable) {}
                rec.release()
            }
        }
    }

    fun stop() {
        job?.cancel(); job = null
    }

    /** Analyzes [count] samples; [tsMs] is the time of the last one, on the wall clock. */
    internal fun process(pcm: ShortArray, count: Int, tsMs: Long) {
        for (i in 0 until count) {
            val x = pcm[i] / 32768f
            lp1 += aBass * (x - lp1)
            lp2 += aBass * (lp1 - lp2)
            lpSplit += aSplit * (x - lpSplit)
            val mid = lpSplit - lp2
            val hi = x - lpSplit
            sBass += lp2 * lp2; sMid += mid * mid; sHi += hi * hi; sAll += x * x
            val ax = abs(x)
            if (ax > peak) peak = ax
            if (ax >= CLIP_LEVEL) fullScale++
            if (++n == HOP) hop(tsMs - (count - 1 - i) * 1000L / RATE)
        }
    }

    private fun hop(ts: Long) {
        val bass = sqrt(sBass / HOP)
        val pow = sAll / HOP
        if (fullScale > HOP * CLIP_SHARE) clippedUntilMs = ts + CLIP_HOLD_MS
        clippingActive = ts < clippedUntilMs

        onLevel(level(0, bass), level(1, sqrt(sMid / HOP)), level(2, sqrt(sHi / HOP)), sqrt(pow), peak)
        detectBeat(bass, ts)

        powRing[powIdx] = pow
        powIdx = (powIdx + 1) % powRing.size
        val bands = sBass + sMid + sHi
        val audible = ((db(pow) + 60f) / 20f).coerceIn(0f, 1f)
        bassShare += 0.1f * ((if (bands > 0f) sBass / bands else 0f) * audible - bassShare)

        n = 0; sBass = 0f; sMid = 0f; sHi = 0f; sAll = 0f; peak = 0f; fullScale = 0
        val last = lastDynamicsMs
        if (last == null || ts - last >= DYNAMICS_MS) {
            lastDynamicsMs = ts
            dynamics()
        }
    }

    private fun level(band: Int, rms: Float): Float {
        bandPeak[band] = max(max(rms, LEVEL_FLOOR), bandPeak[band] * PEAK_DECAY)
        return (rms / bandPeak[band]).coerceIn(0f, 1f)
    }

    private fun detectBeat(bassRms: Float, ts: Long) {
        val flux = (bassRms - prevBassRms).coerceAtLeast(0f)
        prevBassRms = bassRms
        val onset = flux > FLUX_FLOOR + 3f * fluxAvg && bassRms > (if (musicMode) 1.5f else 2f) * bassAvg
        fluxAvg += 0.02f * (flux - fluxAvg)
        bassAvg += 0.05f * (bassRms - bassAvg)
        if (!onset) return
        val last = lastBeatMs
        val gap = if (last == null) Long.MAX_VALUE else ts - last
        if (gap < max(MIN_GAP_MS, 0.6f * periodMs)) return

        if (gap > RESET_GAP_MS) {
            beatIndex = 0
        } else {
            val steps = if (periodMs > 0f) (gap / periodMs).roundToInt().coerceIn(1, 4) else 1
            beatIndex = (beatIndex + steps) % 4
            var ioi = gap.toFloat() / steps
            while (ioi > 1000f) ioi /= 2f
            iois.addLast(ioi)
            if (iois.size > 8) iois.removeFirst()
            updateTempo()
        }
        lastBeatMs = ts
        val bpm = if (periodMs > 0f) (60_000f / periodMs).roundToInt() else DEFAULT_BPM
        onBeat(ts, bpm, beatIndex, tempoConfidence)
    }

    private fun updateTempo() {
        val median = iois.sorted()[iois.size / 2]
        val fit = iois.filter { abs(it - median) <= 0.12f * median }
        tempoConfidence = fit.size / iois.size.toFloat()
        if (iois.size >= 2) periodMs = fit.average().toFloat()
    }

    private fun dynamics() {
        val loudness = db(powRing.sum() / powRing.size)
        val energy = ((loudness - FLOOR_DB) / SPAN_DB).coerceIn(0f, 1f)
        // A section is left downward only once the energy falls HYST below its threshold.
        val medAt = if (section == "LOW") MED_AT else MED_AT - HYST
        val highAt = if (section == "HIGH") HIGH_AT - HYST else HIGH_AT
        section = when {
            energy >= highAt -> "HIGH"
            energy >= medAt -> "MED"
            else -> "LOW"
        }
        onDynamics(energy, bassShare.coerceIn(0f, 1f), section, loudness)
    }

    private fun db(power: Float) = 10f * log10(max(power, 1e-10f))

    companion object {
        private const val TAG = "AudioAnalyzer"
        private const val RATE = 16_000
        private const val HOP = 320                  // 20 ms
        private const val DEFAULT_BPM = 120
        private const val LEVEL_FLOOR = 0.01f        // -40 dBFS: quieter bands never reach full level
        private const val PEAK_DECAY = 0.995f        // per hop: about -2 dB/s
        private const val FLUX_FLOOR = 0.002f
        private const val MIN_GAP_MS = 300f          // 200 BPM
        private const val RESET_GAP_MS = 2_000L
        private const val CLIP_LEVEL = 32_000f / 32768f
        private const val CLIP_SHARE = 0.02f
        private const val CLIP_HOLD_MS = 1_500L
        private const val ENERGY_HOPS = 25           // 0.5 s
        private const val DYNAMICS_MS = 250L
        private const val FLOOR_DB = -60f
        private const val SPAN_DB = 45f
        private const val MED_AT = 0.4f
        private const val HIGH_AT = 0.7f
        private const val HYST = 0.08f

        /** Coefficient of a one-pole low-pass with cutoff [hz] at [RATE]. */
        private fun onePole(hz: Float) = 1f - exp(-2f * Math.PI.toFloat() * hz / RATE)
    }
}
