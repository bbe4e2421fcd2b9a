package ca.evratec.wlednativeandroid.suit.render

import android.util.Log
import ca.evratec.wlednativeandroid.suit.BrandColors
import ca.evratec.wlednativeandroid.suit.PatternInfo
import ca.evratec.wlednativeandroid.suit.net.DdpStreamer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Frame composer — drives a [DdpStreamer] with output from
 * [PatternRenderer] at a steady frame rate.
 *
 * Pipeline:
 *   1. "setPattern(pat)" → stored in atomic
 *   2. "updateContext { ctx -> ctx.copy(...) }" →
 *      brightness / BPM / auxiliary state updated in atomic
 *   3. "setSlices(slices)" (when capture / segments change)
 *   4. Internal coroutine loop renders to a per-tick IntArray and enqueues
 *      via [DdpStreamer.enqueueFrame] at [targetFps] (default 30)
 */
class FrameComposer(
    private val streamer: DdpStreamer,
    private val targetFps: Int = 30
) {

    data class CtxSnapshot(
        val brightness: Int,
        val bpm: Int,
        val lastBeatMs: Long,
        val lastDownbeatMs: Long,
        val lastMotionMs: Long,
        val sectionBassOn: Boolean,
        val djSpeedMod: Float = 0.5f,
        val bassLevel: Float = 0f,
        val midLevel: Float = 0f,
        val hiLevel: Float = 0f,
        val energy: Float = 0f
    ) {
        companion object {
            fun default() = CtxSnapshot(
                brightness = 180,
                bpm = 120,
                lastBeatMs = 0,
                lastDownbeatMs = 0,
                lastMotionMs = 0,
                sectionBassOn = true
            )
        }
    }

    /**
     * Integer division, so 30 fps gives 33 ms. The 10 ms floor caps the rate at 100 fps.
     */
    private val frameIntervalMs: Long = (1000L / targetFps).coerceAtLeast(10L)
    private val patternRef = AtomicReference<PatternInfo?>(null)
    private val slicesRef = AtomicReference<List<DdpStreamer.NodeSlice>>(emptyList())
    private val ctxRef = AtomicReference(CtxSnapshot.default())
    private var loop: Job? = null

    /**
     * When true the composer only pushes a black frame every 200 ms
     * instead of rendering.
     */
    @Volatile private var paused: Boolean = false

    /**
     * Photo mode — when on, the composer pauses its render loop
     * entirely (no render, no enqueueFrame), so nothing overwrites a
     * still image shown on the wall.
     */
    @Volatile private var photoMode: Boolean = false

    /** Previous pattern being cross-faded out after a pattern change. */
    private val prevPatternRef = AtomicReference<PatternInfo?>(null)
    /** Wall-clock when the current cross-fade started (0 = no active fade). */
    @Volatile private var transitionStartMs: Long = 0L
    /** Duration of the current cross-fade in ms (0 = hard cut). */
    @Volatile private var transitionDurationMs: Long = 0L
    /**
     * Cross-fade duration in ms used for soft pattern changes; hard cuts
     * set transitionDurationMs=0 in setPattern().
     */
    private val transitionDefaultMs: Long = 800L
    /** Per-cut brightness boost duration in ms. */
    private val dropFlashDurationMs: Long = 280L
    /** Peak brightness boost (0–255 additive on each channel). */
    private val dropFlashMaxBoost: Int = 230
    /** Wall-clock ms of the last triggerDropFlash() call (0 = none). */
    @Volatile private var dropFlashStartMs: Long = 0L
    /** Cross-fade scratch buffers. Reused to avoid per-frame allocation. */
    private var fadeBufA: IntArray = IntArray(0)
    private var fadeBufB: IntArray = IntArray(0)

    /** Last frame handed to the streamer, grown only when more LEDs are needed. */
    @Volatile var previewBuffer: IntArray = IntArray(0)
        private set
    private var internalBuffer: IntArray = IntArray(0)

    fun setPattern(
        pat: PatternInfo,
        hardCut: Boolean = false
    ) {
        // Re-roll any RANDOM brand color slots — called here so every
        // pattern swap produces a fresh palette. Never per-frame.
        BrandColors.rerollRandomSlots()
        // The reroll runs first so the branded copy picks up the freshly rolled palette.
        val branded = applyBrandColors(pat)
        // Start a cross-fade from the previous pattern unless this is a
        // hard cut or there was no different previous pattern.
        val prev = patternRef.getAndSet(branded)
        // No fade on the first pattern (prev is null) or when the same id is set again. Any
        // leftover previous pattern is dropped instead.
        if (prev != null && prev.id != branded.id) {
            // hard-cut when: the caller asked for it, OR
            // we're entering a beat pattern from a standby pattern.
            // Every other transition stays a smooth blend.
            val isBeatEntry = prev.category == "stby" && branded.category == "beat"
            val doHardCut = hardCut || isBeatEntry
            // Soft transitions get the standard blend; hard cuts go instant (duration=0).
            transitionDurationMs = if (doHardCut) 0L else transitionDefaultMs
            transitionStartMs = if (doHardCut) 0L else System.currentTimeMillis()
            // Set last, so the loop never pairs the new previous pattern with the old start time.
            prevPatternRef.set(if (doHardCut) null else prev)
        } else {
            prevPatternRef.set(null)
        }
    }

    /**
     * Replace the hue family of [pat] with one derived from the active
     * brand colors, unless the pattern's own hueBase is 256 or more.
     */
    private fun applyBrandColors(pat: PatternInfo): PatternInfo {
        val hues = BrandColors.activeHues()
        // Sort the hues and take the largest circular gap as the hole to
        // exclude, so wide spans stay within the selected hues.
        val sorted = hues.sortedArray()
        // Reads indices 0 to 2, so activeHues() must yield at least three hues.
        val g01 = (sorted[1] - sorted[0]) and 0xFF
        val g12 = (sorted[2] - sorted[1]) and 0xFF
        // Wrap-around gap from the highest hue back to the lowest on the 0–255 hue circle. For
        // hues 10, 50 and 200 the gaps are 40, 150 and 66, so maxGap is 150 and the span is 106.
        val g20 = (256 - sorted[2] + sorted[0]) and 0xFF
        val maxGap = maxOf(g01, g12, g20)
        // The hues run round the circle from the one after the largest gap; the base is the
        // middle of that arc (for 10, 50 and 200: from 200 over 106 to 50, so 253).
        val start = when (maxGap) { g20 -> sorted[0]; g01 -> sorted[1]; else -> sorted[2] }
        val newBase = (start + ((256 - maxGap) and 0xFF) / 2) and 0xFF
        // When all three hues are equal, every gap masks to 0 and the span would be 256. It is
        // clamped to 240. Spans never go below 40.
        val newSpan = (256 - maxGap).coerceAtLeast(40).coerceAtMost(240)
        // Pattern override wins when its hueBase is out of range.
        val base = if (pat.hueBase >= 256) pat.hueBase else newBase
        val span = if (pat.hueBase >= 256) pat.hueSpan else newSpan
        return pat.copy(hueBase = base, hueSpan = span)
    }

    fun setSlices(list: List<DdpStreamer.NodeSlice>) {
        slicesRef.set(list)
    }

    fun updateContext(update: (CtxSnapshot) -> CtxSnapshot) {
        // updateAndGet may call the function more than once under contention, so it must be free
        // of side effects.
        ctxRef.updateAndGet(update)
    }

    /**
     * Trigger a brief brightness flash on the running pattern. The boost
     * decays quadratically over [dropFlashDurationMs]. Calling again while a
     * flash is active restarts it from the new moment at full peak.
     */
    fun triggerDropFlash() {
        // This timestamp restarts the decay at full peak on every call.
        dropFlashStartMs = System.currentTimeMillis()
    }

    fun pause() {
        paused = true
        // Clear visible frame too — preview honors this.
        if (internalBuffer.isNotEmpty()) {
            for (i in internalBuffer.indices) internalBuffer[i] = 0
            // previewBuffer is the same array object as internalBuffer, not a copy.
            previewBuffer = internalBuffer
        }
    }

    fun resume() {
        paused = false
    }

    fun setPhotoMode(on: Boolean) {
        photoMode = on
    }

    fun start(scope: CoroutineScope) {
        // Cancelling first keeps at most one render loop running per composer.
        stop()
        streamer.start(scope)
        loop = scope.launch(Dispatchers.IO) {
            var lastT = System.currentTimeMillis()
            // Contador de frames com sendMs alto; loga a cada 20.
            var slowFrames = 0
            // Quantos sends lentos SEGUIDOS. Resetado a cada frame rápido.
            // Quando chega em 5, manda preto e pausa 500ms.
            var consecutiveSlow = 0
            // Frames pra pular. Quando um send demorou > 2× intervalo, pular 1 frame
            // dá 1 respiro de rede.
            var skipFrames = 0
            // Re-push slices to the streamer ONLY when the list identity changes
            // (i.e. setSlices called).
            var lastSlicesId = 0
            while (isActive) {
                val tStart = System.currentTimeMillis()
                val dtMs = tStart - lastT
                lastT = tStart
                val slices = slicesRef.get()
                // Change detection is by list identity. setSlices must pass a new list object,
                // because changing the stored list in place is never re-pushed to the streamer.
                val slicesId = System.identityHashCode(slices)
                // Slices are pushed before the photo and pause checks, so the streamer stays
                // current even while idle.
                if (slicesId != lastSlicesId) {
                    streamer.setSlices(slices)
                    lastSlicesId = slicesId
                }
                // Photo mode — silently idle so nothing overwrites the still
                // image. Coarse 200ms sleep keeps CPU near zero.
                if (photoMode) {
                    // Photo mode is checked before paused, so it wins when both are set.
                    delay(200)
                    continue
                }
                // Paused: stream a blank buffer once per tick and sleep
                // longer than a frame.
                if (paused) {
                    if (slices.isNotEmpty()) {
                        // The buffer must reach the furthest slice end. Slices at (0, 100) and
                        // (100, 50) need 150 pixels.
                        val needed = slices.maxOf { it.globalOffset + it.ledCount }
                        val buf = ensureBufferSize(needed)
                        // Only the first needed pixels are cleared. A buffer grown earlier for
                        // more LEDs keeps stale data beyond that point.
                        for (i in 0 until needed) buf[i] = 0
                        streamer.enqueueFrame(buf)
                    }
                    delay(200)
                    continue
                }

                // Skip-frame: when a send lagged > 2× interval, let the
                // network drain by SKIPPING the render + enqueue for this
                // frame.
                if (skipFrames > 0) {
                    skipFrames--
                    delay(frameIntervalMs)
                    continue
                }

                val pat = patternRef.get()
                // No pattern yet or no slices → don't stream.
                if (pat != null && slices.isNotEmpty()) {
                    val needed = slices.maxOf { it.globalOffset + it.ledCount }
                    val buf = ensureBufferSize(needed)
                    val snap = ctxRef.get()
                    val ctx = RenderContext(
                        nowMs = tStart,
                        deltaMs = dtMs,
                        brightness = snap.brightness,
                        bpm = snap.bpm,
                        lastBeatMs = snap.lastBeatMs,
                        lastDownbeatMs = snap.lastDownbeatMs,
                        lastMotionMs = snap.lastMotionMs,
                        sectionBassOn = snap.sectionBassOn,
                        djSpeedMod = snap.djSpeedMod,
                        bassLevel = snap.bassLevel,
                        midLevel = snap.midLevel,
                        hiLevel = snap.hiLevel,
                        energy = snap.energy
                    )
                    val prev = prevPatternRef.get()
                    val fadeElapsed = tStart - transitionStartMs
                    // A duration of 0 marks a hard cut, so no blend happens even if prev is set.
                    val inFade = prev != null && transitionDurationMs > 0L && fadeElapsed < transitionDurationMs
                    if (inFade) {
                        // Render both patterns to interpolation buffers, then blend
                        // into the output.
                        val fadeA = ensureFadeBufA(needed)
                        val fadeB = ensureFadeBufB(needed)
                        PatternRenderer.render(fadeA, prev, ctx)
                        PatternRenderer.render(fadeB, pat, ctx)
                        // At 400 ms into an 800 ms fade, t is 0.5, an equal mix of old and new.
                        val t = (fadeElapsed.toFloat() / transitionDurationMs).coerceIn(0f, 1f)
                        lerpBuffers(buf, fadeA, fadeB, t, needed)
                    } else {
                        // The previous pattern is cleared once its fade ends, so later frames
                        // render a single pattern.
                        if (prev != null) prevPatternRef.compareAndSet(prev, null)
                        PatternRenderer.render(buf, pat, ctx)
                    }
                    // Drop flash — additive brightness boost that fades
                    // quadratically from dropFlashMaxBoost → 0 over dropFlashDurationMs.
                    // dropFlashStartMs=0 means no flash.
                    val dfStart = dropFlashStartMs
                    val dfElapsed = tStart - dfStart
                    // A start of 0 means no flash. A negative elapsed time, for example after a
                    // clock step back, also skips it.
                    if (dfStart > 0L && dfElapsed in 0..dropFlashDurationMs) {
                        val progress = 1f - dfElapsed.toFloat() / dropFlashDurationMs
                        // At 140 ms of 280, progress is 0.5, so the boost is 230 × 0.25 = 57 per
                        // channel.
                        val boost = (dropFlashMaxBoost * (progress * progress)).toInt()
                        if (boost > 0) {
                            for (i in 0 until needed) {
                                val px = buf[i]
                                val r = (((px ushr 16) and 0xFF) + boost).coerceAtMost(255)
                                val g = (((px ushr 8) and 0xFF) + boost).coerceAtMost(255)
                                val b2 = ((px and 0xFF) + boost).coerceAtMost(255)
                                // The rebuilt pixel carries only the low 24 bits, so any bits
                                // above blue/green/red are dropped.
                                buf[i] = (r shl 16) or (g shl 8) or b2
                            }
                        }
                    }
                    streamer.enqueueFrame(buf)
                    // If the most recent send blew past budget, handle it.
                    // 5+ consecutive slow → black frame + 500ms breath.
                    val worstMs = streamer.worstSendMs
                    // At 30 fps the interval is 33 ms, so a send over 66 ms counts as slow.
                    if (worstMs > frameIntervalMs * 2) {
                        slowFrames++
                        consecutiveSlow++
                        // ~1 frame pulado por send lento.
                        skipFrames = 1
                        // Only every 20th slow frame is logged, to limit log volume.
                        if (slowFrames % 20 == 0) {
                            Log.w(TAG,
                                "slow send: worst=${worstMs}ms (n=$slowFrames " +
                                "consecutive=$consecutiveSlow) lagging=${streamer.laggingIps}")
                        }
                        if (consecutiveSlow >= 5) {
                            // Manda preto e pausa 500ms.
                            Log.w(TAG, "stream stalled - " +
                                "sending black + pause 500ms")
                            try {
                                streamer.blackFrame()
                            } catch (_: Exception) { /* best-effort */ }
                            consecutiveSlow = 0
                            delay(500)
                            // This continue skips the normal frame sleep. skipFrames is still 1,
                            // so the next tick is skipped as well.
                            continue
                        }
                    } else {
                        // frame rápido — zera a sequência de lentos
                        consecutiveSlow = 0
                    }
                }
                val elapsed = System.currentTimeMillis() - tStart
                val sleep = frameIntervalMs - elapsed
                // Render time is subtracted from the interval. A frame that overruns its budget
                // starts the next one immediately.
                if (sleep > 0) delay(sleep)
            }
        }
    }

    fun stop() {
        loop?.cancel()
        loop = null
        // Only this composer's loop is halted; the streamer is not stopped here.
    }

    private fun ensureBufferSize(size: Int): IntArray {
        if (internalBuffer.size < size) {
            internalBuffer = IntArray(size)
        }
        // Readers of previewBuffer get the very array the loop renders into next.
        previewBuffer = internalBuffer
        return internalBuffer
    }

    private fun ensureFadeBufA(size: Int): IntArray {
        if (fadeBufA.size < size) fadeBufA = IntArray(size)
        return fadeBufA
    }

    private fun ensureFadeBufB(size: Int): IntArray {
        if (fadeBufB.size < size) fadeBufB = IntArray(size)
        return fadeBufB
    }

    /**
     * Linear blend [a] → [b] by [alpha] (0=a, 1=b) into [out], for the first
     * [n] pixels. Scalar integer math with 8-bit shifts.
     */
    private fun lerpBuffers(
        out: IntArray, a: IntArray, b: IntArray,
        alpha: Float, n: Int
    ) {
        // ba is in 0..256 and aa is its complement, so the weights sum to 256 and ushr 8 divides
        // by 256. At alpha 0.5, channels 200 and 100 give (200·128 + 100·128) >> 8 = 150.
        val ba = (256f * alpha).toInt().coerceIn(0, 256)
        val aa = 256 - ba
        for (i in 0 until n) {
            val ca = a[i]
            val cb = b[i]
            val r = ((((ca ushr 16) and 0xFF) * aa + ((cb ushr 16) and 0xFF) * ba) ushr 8) and 0xFF
            val g = ((((ca ushr 8) and 0xFF) * aa + ((cb ushr 8) and 0xFF) * ba) ushr 8) and 0xFF
            val bl = ((((ca and 0xFF)) * aa + ((cb and 0xFF)) * ba) ushr 8) and 0xFF
            out[i] = (r shl 16) or (g shl 8) or bl
        }
    }

    companion object { private const val TAG = "FrameComposer" }
}
