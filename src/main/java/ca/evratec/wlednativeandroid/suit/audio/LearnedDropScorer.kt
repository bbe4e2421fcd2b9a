package ca.evratec.wlednativeandroid.suit.audio

/**
 * LearnedDropScorer — linear classifier that scores "drop-ness" on every
 * downbeat using feature deltas computed from the live audio stream.
 *
 * Feature vector (all clamped to 0..1):
 *   [0] bassΔ 1s    — bassLevel now vs avg 200..1200 ms ago
 *   [1] bassΔ 500ms — bassLevel now vs avg 100..600 ms ago
 *   [2] energyΔ 1s  — energy now vs avg 200..1200 ms ago
 *   [3] silence contrast — energy now vs minimum energy in the last 2 s
 *   [4] buildDur    — how long the LOW/MED section has been active (8 s = 1.0)
 *   [5] pulse conf. — bass-pulse confidence
 *   [6] bass ratio  — bass share of bass + mid + hi
 *   [7] high energy — energy above 50 %
 *
 * Threshold: fire if sigmoid(w·f + b) >= [fireThreshold]
 * AND cooldown elapsed AND build duration >= [minBuildDurationNorm].
 */
class LearnedDropScorer(
    // Default weights
    private val bias: Float = -2.6f,
    private val wBassDelta1s: Float = 2.2f,
    private val wBassDelta500ms: Float = 1.8f,
    private val wEnergyDelta1s: Float = 1.5f,
    private val wSilenceContrast: Float = 2.0f,
    private val wBuildDurationNorm: Float = 1.1f,
    private val wPulseConfidence: Float = 0.7f,
    private val wBassRatio: Float = 1.6f,
    private val wHighEnergyBias: Float = 0.9f,
    // Requires build duration >= 15% normalized (≥ ~1.2s of build phase). 15s cooldown.
    private val fireThreshold: Float = 0.62f,
    private val cooldownMs: Long = 15_000L,
    private val minBuildDurationNorm: Float = 0.15f,
) {
    companion object { private const val TAG = "LearnedDropScorer" }

    var onDrop: (tsMs: Long, score: Float) -> Unit = { _, _ -> }
    @Volatile var lastScore: Float = 0f
        private set
    @Volatile var lastFeatures: FloatArray = FloatArray(8)
        private set

    private var lastFireMs = 0L

    // Rolling buffer of the last 60 samples for computing deltas
    private val bufSize = 60
    private val tsBuf = LongArray(bufSize)
    private val energyBuf = FloatArray(bufSize)
    private val bassBuf = FloatArray(bufSize)
    private val midBuf = FloatArray(bufSize)
    private val hiBuf = FloatArray(bufSize)
    private val pulseBuf = FloatArray(bufSize)
    private val sectionBuf = arrayOfNulls<String>(bufSize)
    private var idx = 0
    private var count = 0

    /** Feed each dynamics sample. */
    fun onSample(
        tsMs: Long,
        energy: Float,
        bassLevel: Float,
        midLevel: Float,
        hiLevel: Float,
        bassConfidence: Float,
        section: String,
    ) {
        tsBuf[idx] = tsMs
        energyBuf[idx] = energy
        bassBuf[idx] = bassLevel
        midBuf[idx] = midLevel
        hiBuf[idx] = hiLevel
        pulseBuf[idx] = bassConfidence
        sectionBuf[idx] = section
        idx = (idx + 1) % bufSize
        if (count < bufSize) count++
    }

    /** Call on every downbeat — triggers scoring. Fires if score crosses threshold. */
    fun onDownbeat(tsMs: Long) {
        // At least 10 samples are required before any downbeat is scored.
        if (count < 10) return                          // not enough history yet
        if (tsMs - lastFireMs < cooldownMs) return

        val f = extractFeatures(tsMs)
        // lastFeatures is updated even when the pre-filter below rejects the downbeat; lastScore
        // is not.
        lastFeatures = f

        // Hard pre-filter: a real "drop" requires the preceding build to have
        // had at least minBuildDurationNorm length. If buildDur is near zero
        // (just-started potential build, e.g. brief energy bump during a
        // quiet passage), false positives get blocked.
        if (f[4] < minBuildDurationNorm) return

        // With all features at 0, the score is sigmoid(-2.6) ≈ 0.07. Reaching 0.62 needs z ≥
        // ln(0.62/0.38) ≈ 0.49.
        val z = bias +
            wBassDelta1s * f[0] +
            wBassDelta500ms * f[1] +
            wEnergyDelta1s * f[2] +
            wSilenceContrast * f[3] +
            wBuildDurationNorm * f[4] +
            wPulseConfidence * f[5] +
            wBassRatio * f[6] +
            wHighEnergyBias * f[7]

        val score = sigmoid(z)
        lastScore = score

        if (score >= fireThreshold) {
            // The cooldown restarts only on an actual fire; near-misses do not extend it.
            lastFireMs = tsMs
            android.util.Log.i(TAG, "LEARNED DROP fired score=${"%.2f".format(score)} " +
                "f=${f.joinToString(",") { "%.2f".format(it) }}")
            onDrop(tsMs, score)
        } else if (score >= 0.35f) {
            // Log "almost" to help debug / calibrate
            android.util.Log.d(TAG, "score=${"%.2f".format(score)} below threshold, " +
                "f=${f.joinToString(",") { "%.2f".format(it) }}")
        }
    }

    fun reset() {
        // Buffers and lastFeatures are not cleared; count = 0 makes old slots unreachable.
        idx = 0; count = 0; lastFireMs = 0L; lastScore = 0f
    }

    // ── Feature extraction ───────────────────────────────────────────────

    private fun extractFeatures(nowMs: Long): FloatArray {
        val energyNow = latest(energyBuf)
        val bassNow = latest(bassBuf)
        val midNow = latest(midBuf)
        val hiNow = latest(hiBuf)
        val pulseNow = latest(pulseBuf)

        val bassOld1s = avgWindow(bassBuf, nowMs, 1200L, 200L)
        val bassOld500 = avgWindow(bassBuf, nowMs, 600L, 100L)
        val energyOld1s = avgWindow(energyBuf, nowMs, 1200L, 200L)
        // The window includes the newest sample, so f3 is 0 whenever the current energy is the 2 s
        // minimum.
        val energyMin2s = minWindow(energyBuf, nowMs, 2000L)    // min in last 2s = coming out of silence

        // Only rises count, because drops clamp to 0. For example, a bass rise of 15 over the 1 s
        // baseline gives f0 = 0.5.
        val f0 = normDelta(bassNow, bassOld1s, 30f)
        val f1 = normDelta(bassNow, bassOld500, 20f)
        val f2 = normDelta(energyNow, energyOld1s, 0.4f)
        val f3 = normDelta(energyNow, energyMin2s, 0.5f)
        val f4 = buildDurationNorm(nowMs)
        val f5 = pulseNow.coerceIn(0f, 1f)
        // The 0.001 keeps the ratio finite when all three bands are 0.
        val denom = (bassNow + midNow + hiNow + 0.001f)
        val f6 = (bassNow / denom).coerceIn(0f, 1f)
        // Energy of 0.75 gives 0.5; anything at or below 0.5 gives 0.
        val f7 = ((energyNow - 0.5f) / 0.5f).coerceIn(0f, 1f)  // contrast to 50%
        return floatArrayOf(f0, f1, f2, f3, f4, f5, f6, f7)
    }

    private fun latest(buf: FloatArray): Float {
        if (count == 0) return 0f
        val i = (idx - 1 + bufSize) % bufSize
        return buf[i]
    }

    /** Avg of values with timestamp between (nowMs - olderMs) and (nowMs - newerMs). */
    private fun avgWindow(buf: FloatArray, nowMs: Long, olderMs: Long, newerMs: Long): Float {
        var sum = 0f; var n = 0
        for (k in 0 until count) {
            val i = (idx - 1 - k + bufSize) % bufSize
            val age = nowMs - tsBuf[i]
            // An empty window returns 0, so normDelta then reduces to the current value divided by
            // the scale.
            if (age in newerMs..olderMs) { sum += buf[i]; n++ }
        }
        return if (n > 0) sum / n else 0f
    }

    private fun minWindow(buf: FloatArray, nowMs: Long, windowMs: Long): Float {
        var m = Float.POSITIVE_INFINITY
        var k = 0
        while (k < count) {
            val i = (idx - 1 - k + bufSize) % bufSize
            val age = nowMs - tsBuf[i]
            // The walk runs newest first and stops at the first sample older than the window,
            // assuming timestamps do not decrease.
            if (age > windowMs) break
            m = Math.min(m, buf[i])
            k++
        }
        // If no sample falls within the window, the result is 0 rather than infinity.
        return if (m.isFinite()) m else 0f
    }

    /** Length of consecutive LOW/MED section at tail — how long the build has been going. */
    private fun buildDurationNorm(nowMs: Long): Float {
        if (count == 0) return 0f
        var startMs = nowMs
        var k = 0
        while (k < count) {
            val i = (idx - 1 - k + bufSize) % bufSize
            // A never-written slot stops the walk.
            val sec = sectionBuf[i] ?: break
            if (sec != "MED" && sec != "LOW") break
            // startMs ends at the oldest consecutive LOW/MED sample. If the newest section is
            // HIGH, the duration is 0. The 60-slot buffer caps how far back this can reach.
            startMs = tsBuf[i]
            k++
        }
        val dur = (nowMs - startMs).coerceAtLeast(0L)
        // Normalize: 8s of build = 1.0
        return (dur / 8_000f).coerceIn(0f, 1f)
    }

    private fun normDelta(cur: Float, base: Float, scale: Float): Float {
        val d = (cur - base) / scale
        return d.coerceIn(0f, 1f)
    }

    private fun sigmoid(x: Float): Float {
        // exp is computed in Double, then narrowed to Float.
        return 1f / (1f + kotlin.math.exp(-x.toDouble()).toFloat())
    }
}
