package ca.evratec.wlednativeandroid.suit.motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * TYPE_LINEAR_ACCELERATION (gravity-removed). Detects step-like peaks above
 * an adaptive threshold, maintains an EMA of the recent peak rate as `activity`,
 * holds the last 8 peak timestamps for period/regularity, AND keeps a ring
 * buffer of recent accel samples so we can run autocorrelation to detect
 * musical tempo on whichever sample-axis (x, y, or z) has the most energy.
 */
class MotionSensor(context: Context) : SensorEventListener {

    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)

    // Adaptive threshold state
    private var emaMag = 0f
    private val emaAlpha = 0.05f
    private val thMul = 2.2f
    private val thBase = 1.5f

    // Debounce: minimum gap between registered peaks
    private var lastPeakMs = 0L
    private val debounceMs = 250L

    // Recorded peak timestamps (ms) — used for period/regularity
    private val peakBuf = LongArray(8)
    private var peakCount = 0

    // -----------------------------------------------------------------
    // Axis-based BPM autocorrelation.
    // Lags cover ≈50..180 BPM at the measured sample rate; the axis with the most energy wins.
    // -----------------------------------------------------------------
    private val bufSize = 128
    private val xBuf = FloatArray(bufSize)
    private val yBuf = FloatArray(bufSize)
    private val zBuf = FloatArray(bufSize)
    private val tsBuf = LongArray(bufSize)
    private var bufIdx = 0
    private var bufCount = 0

    private var lastActivityEmitMs = 0L
    private val activityEmitMs = 100L

    /** (nowMs, periodMs_or_0) — every detected acceleration peak. */
    var onMotionBeat: (Long, Long) -> Unit = { _, _ -> }

    /** Fired at most every ~100 ms once 32 samples are buffered — (activity EMA, regularity 0..1). */
    var onMotionActivity: (Float, Float) -> Unit = { _, _ -> }

    /**
     * Fired every ~100 ms after at least 32 samples are buffered — current BPM
     * detected via autocorrelation on the strongest axis; winner = (bpm, axis, confidence).
     * BPM = 0 means "nothing periodic detected right now".
     */
    var onMotionBpm: (Int, String, Float) -> Unit = { _, _, _ -> }

    /** Latest detected BPM. */
    @Volatile var currentMotionBpm = 0
        private set

    fun start() {
        // Without a linear-acceleration sensor nothing registers and no callbacks ever fire.
        sensor?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() {
        sm.unregisterListener(this)
        // Clearing the ring stops stale samples mixing with new ones after a restart. Peak history
        // and activityEma are kept.
        bufCount = 0
        bufIdx = 0
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun onSensorChanged(e: SensorEvent) {
        val x = e.values[0]; val y = e.values[1]; val z = e.values[2]
        val mag = sqrt(x * x + y * y + z * z)
        val now = System.currentTimeMillis()

        // Push to ring buffer for autocorrelation
        xBuf[bufIdx] = x
        yBuf[bufIdx] = y
        zBuf[bufIdx] = z
        tsBuf[bufIdx] = now
        bufIdx = (bufIdx + 1) % bufSize
        if (bufCount < bufSize) bufCount++

        // Adaptive EMA of magnitude
        emaMag = emaAlpha * mag + (1 - emaAlpha) * emaMag
        // Example: emaMag 1.0 gives a threshold of 1.0*2.2 + 1.5 = 3.7. The +1.5 floor stops
        // sensor noise registering as peaks while the body is still.
        val threshold = emaMag * thMul + thBase

        if (mag > threshold && now - lastPeakMs > debounceMs) {
            lastPeakMs = now
            // peakBuf is a ring holding the last 8 peaks, so its slots are not in time order once
            // it has wrapped. Readers sort a copy.
            peakBuf[peakCount % peakBuf.size] = now
            peakCount++
            onMotionBeat(now, estimatePeriodMsFromPeaks())
        }

        // The 32-sample minimum matches the one in detectPeriodicBpm.
        if (now - lastActivityEmitMs > activityEmitMs && bufCount >= 32) {
            lastActivityEmitMs = now
            val cutoff = now - 3000L
            var recent = 0
            val nP = min(peakBuf.size, peakCount)
            // Only 8 peaks are stored, so the rate is capped at 8/3 ≈ 2.67 peaks/s however many
            // occurred.
            for (i in 0 until nP) if (peakBuf[i] >= cutoff) recent++
            val rate = recent / 3.0f
            activityEma = 0.4f * rate + 0.6f * activityEma

            var regularity = 0f
            if (nP >= 4) {
                val ts = peakBuf.copyOf(nP).sortedArray()
                val ivs = FloatArray(nP - 1) { (ts[it + 1] - ts[it]).toFloat() }
                val meanIv = ivs.average().toFloat()
                if (meanIv > 0) {
                    var v = 0f
                    for (iv in ivs) v += (iv - meanIv) * (iv - meanIv)
                    val std = sqrt(v / ivs.size)
                    // Intervals with std ≥ mean give regularity 0. Example: intervals 500, 500,
                    // 500 ms give cv 0 and regularity 1.
                    val cv = (std / meanIv).coerceIn(0f, 1f)
                    regularity = (1f - cv).coerceIn(0f, 1f)
                }
            }
            onMotionActivity(activityEma, regularity)

            // Axis-based periodicity → musical BPM (strongest axis wins)
            val (bpm, axis, conf) = detectPeriodicBpm()
            if (bpm != currentMotionBpm) {
                currentMotionBpm = bpm
            }
            onMotionBpm(bpm, axis, conf)
            Log.d(TAG, "mag=" + "%.2f".format(mag) + " ema=" + "%.2f".format(emaMag) + " act=" + "%.2f".format(activityEma) + " reg=" + "%.2f".format(regularity) + " bpm=" + bpm + " axis=" + axis + " conf=" + "%.2f".format(conf))
        }
    }

    private var activityEma = 0f

    /**
     * Detect the dominant musical tempo by autocorrelating the recent accel
     * history. Returns (bpm, axis, confidence 0..1). bpm = 0 when nothing
     * periodic is found.
     */
    private fun detectPeriodicBpm(): Triple<Int, String, Float> {
        val n = bufCount
        if (n < 32) return Triple(0, "-", 0f)

        // Snapshot recent `n` samples in chronological order
        val len = min(n, bufSize)
        val x = FloatArray(len); val y = FloatArray(len); val z = FloatArray(len)
        // Adding bufSize keeps the index non-negative. Once the buffer is full, bufIdx itself is
        // the oldest slot.
        val start = (bufIdx - len + bufSize) % bufSize  // oldest sample
        for (i in 0 until len) {
            val idx = (start + i) % bufSize
            x[i] = xBuf[idx]; y[i] = yBuf[idx]; z[i] = zBuf[idx]
        }

        // Estimate sample rate from ring timestamps; interval clamped to at least 1 ms
        val dtMs = if (len >= 2) {
            // Example: 128 samples spanning 2540 ms gives dtMs = 20, so sampleHz = 50.
            val span = (tsBuf[(start + len - 1) % bufSize] - tsBuf[start]).toFloat()
            (span / (len - 1)).coerceAtLeast(1f)
        } else 20f  // assume 50 Hz
        val sampleHz = 1000f / dtMs

        centerMean(x); centerMean(y); centerMean(z)
        val xp = power(x); val yp = power(y); val zp = power(z)
        val (sig, winnerAxis, winnerPow) = if (xp >= yp && xp >= zp) Triple(x, "x", xp)
                                           else if (yp >= zp)        Triple(y, "y", yp)
                                           else                      Triple(z, "z", zp)
        Log.d(TAG, "  pow x=" + "%.2f".format(xp) + " y=" + "%.2f".format(yp) + " z=" + "%.2f".format(zp) + " chosen=" + winnerAxis)
        // Quick gate: skip the autocorrelation if the winning axis is essentially flat
        if (winnerPow < 0.3f) return Triple(0, winnerAxis, 0f)

        // At 50 Hz, minLag = 16 (50*60/180 = 16.7, truncated) and maxLag = 60. Lag 16 gives 187
        // BPM, which the 50..180 check below rejects.
        val minLag = (sampleHz * 60f / 180f).toInt().coerceAtLeast(2)  // 180 BPM
        // Capping at half the snapshot keeps every lag's sum over at least half the samples.
        val maxLag = (sampleHz * 60f / 50f).toInt().coerceAtMost(sig.size / 2)  // 50 BPM
        if (maxLag <= minLag) return Triple(0, winnerAxis, 0f)

        var bestLag = 0
        var bestPow = 0f
        var avg     = 0f
        for (lag in minLag..maxLag) {
            var sum = 0f
            for (i in 0 until sig.size - lag) sum += sig[i] * sig[i + lag]
            avg += abs(sum)
            if (sum > bestPow) { bestPow = sum; bestLag = lag }
        }
        // Only positive correlation counts as periodic. An in-phase repeat is required, not an
        // anti-phase one.
        if (bestLag == 0 || bestPow <= 0f) return Triple(0, winnerAxis, 0f)
        val bpm = (sampleHz * 60f / bestLag).toInt()
        if (bpm !in 50..180) return Triple(0, winnerAxis, 0f)
        // Confidence: best peak vs. average of all lag autocorrelations
        val avgNorm = if (avg > 0f) bestPow * (maxLag - minLag + 1) / avg else 0f
        val conf = (0.6f * (avgNorm.coerceIn(0f, 3f) / 3f) + 0.4f * (winnerPow / (xp + yp + zp + 1e-3f))).coerceIn(0f, 1f)
        return Triple(bpm, winnerAxis, conf)
    }

    /** Subtract the per-array mean so DC bias doesn't swamp the autocorrelation. */
    private fun centerMean(a: FloatArray) {
        val mean = a.sum() / a.size
        for (i in a.indices) a[i] -= mean
    }

    private fun power(a: FloatArray): Float {
        // Mean absolute amplitude as a quick "is this axis dynamic?" gate
        var s = 0f
        for (v in a) s += abs(v)
        return s / a.size
    }

    private fun estimatePeriodMsFromPeaks(): Long {
        // With fewer than 4 peaks this returns 0. Otherwise it returns the mean interval of the
        // stored peaks, sorted because the ring is unordered.
        if (peakCount < 4) return 0
        val ts = peakBuf.copyOf(min(peakBuf.size, peakCount)).sortedArray()
        var sum = 0L
        for (i in 1 until ts.size) sum += (ts[i] - ts[i - 1])
        return if (ts.size > 1) sum / (ts.size - 1) else 0
    }

    companion object {
        private const val TAG = "MotionSensor"
    }
}
