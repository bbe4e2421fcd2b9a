/*
 * Turns a pattern description and a render context into one frame of packed 0x00RRGGBB colours in
 * the caller's array. render derives a frame tick from the wall clock, then a speed-scaled step
 * from the pattern speed and the DJ speed modifier, and picks a beat envelope by category. It
 * hands these to one kernel function, which writes every pixel. It then applies a beat-driven
 * dimming pass and finally the global brightness. The trail kernels keep per-pattern buffers in a
 * HashMap owned by the object, so their output depends on earlier calls and decays from frame to
 * frame. The stateless kernels depend only on the current arguments.
 */
package ca.evratec.wlednativeandroid.suit.render

import ca.evratec.wlednativeandroid.suit.Kernel
import ca.evratec.wlednativeandroid.suit.MaskMode
import ca.evratec.wlednativeandroid.suit.PatternInfo
import kotlin.math.PI
import kotlin.math.sin

/**
 * PatternRenderer — renders animated LED pixel data for pattern previews.
 *
 * Each of the 46 kernels fills an RGB pixel array from a time tick and the
 * render context. A beat pulse and the global brightness are layered on top.
 */
object PatternRenderer {

    /** Persistent per-pattern buffer state for kernels with trail effects. */
    private data class Trail(val buf: IntArray, var lastTick: Int = -1, var seed: Int = 0)

    /** Cached so trail kernels don't allocate per frame. Keyed by (patId, ledCount). */
    private val trails = HashMap<Long, Trail>()

    /**
     * Returns the persistent buffer for one pattern at one strip length, creating a zeroed one the
     * first time. A pattern shown on strips of two lengths gets two independent buffers.
     */
    private fun trailFor(patId: Int, num: Int): Trail {
        /**
         * Packs patId into the high 32 bits and num into the low 32 bits, so each (pattern,
         * length) pair maps to its own Long key.
         */
        val key = (patId.toLong() shl 32) or num.toLong()
        val t = trails[key]
        /**
         * A new Trail starts with an all-zero buffer, so a trail kernel's first frame shows only
         * its freshly spawned pixels.
         */
        if (t != null && t.buf.size == num) return t
        val fresh = Trail(IntArray(num))
        trails[key] = fresh
        return fresh
    }

    /**
     * Overwrites all out.size entries with 0x00RRGGBB colours; an empty array returns at once
     * without touching any state.
     */
    fun render(out: IntArray, pat: PatternInfo, ctx: RenderContext) {
        val num = out.size
        if (num == 0) return

        // One tick per ~33 ms (roughly 30 fps), wrapping every ~18 min so tick stays small and
        // positive (tick * tick, tick / 8f) while phones on the same wall clock stay in step.
        val tickRaw = ((ctx.nowMs / 33) and 0x7FFF).toInt()
        // Beat-category patterns tick at half rate, giving them a slower base
        // cadence than the chase/standby loops.
        val catHalfSpeed = pat.category == "beat" || pat.category == "slowbeat"
        // Integer halving, so beat categories see each tick value on two consecutive raw ticks.
        val tick = if (catHalfSpeed) tickRaw / 2 else tickRaw
        // DJ speed mod (0..1) scales animation rate by ~0.4x..2.0x.
        // Divides speed so higher mod = faster.
        val djMul = 0.4f + ctx.djSpeedMod.coerceIn(0f, 1f) * 1.6f
        // Dividing by djMul makes speed smaller as the mod rises. With speed 60 and mod 0.5, djMul
        // is 1.2 and speed becomes 50. The result is clamped to at least 1, so the step division
        // below never divides by zero.
        val speed = (pat.speed.coerceAtLeast(1) / djMul).toInt().coerceAtLeast(1)
        // speed 60 gives step == tick; speed 30 gives 2 steps per tick; speed 120 gives one step
        // every 2 ticks.
        val step = tick * 60 / speed

        // Per-category beat envelope:
        //   beat          → barBeatEnvelope
        //   slowbeat      → downbeatEnvelope
        //   chase/standby → beatEnvelope
        val envBeat = when (pat.category) {
            "slowbeat" -> ctx.downbeatEnvelope()
            "beat"     -> ctx.barBeatEnvelope()
            else       -> ctx.beatEnvelope()
        }

        // Kernels 33–40 reuse base kernels; 41–45 are driven by audio band levels.
        when (pat.kernel) {
            // Each branch passes num = out.size. Kernels that need tick, step, the envelope or the
            // full context receive only those arguments.
            Kernel.KNALL -> kKnall(out, num, pat, tick, step, envBeat)
            Kernel.CHASER -> kChaser(out, num, pat, step, envBeat)
            Kernel.METEOR -> kMeteor(out, num, pat, tick, step)
            Kernel.RAINBOW -> kRainbow(out, num, pat, step, envBeat)
            Kernel.GLITTER -> kGlitter(out, num, pat, tick, step, envBeat)
            // The sparkle kernel only receives a yes/no flag: an envelope above 100 turns on its
            // extra midpoint dots.
            Kernel.SPARKLE -> kSparkle(out, num, pat, step, envBeat > 100)
            Kernel.BREATH -> kBreath(out, num, pat, tick)
            Kernel.SINE -> kSine(out, num, pat, step)
            Kernel.DUAL -> kDual(out, num, pat, step)
            // An envelope above 60 holds the strobe fully on, in addition to its own tick-based
            // flashing.
            Kernel.STROBE -> kStrobe(out, num, pat, tick, envBeat > 60)
            Kernel.WAVE -> kWave(out, num, pat, step)
            Kernel.RIPPLE -> kRipple(out, num, pat, step)
            Kernel.FIRE -> kFire(out, num, pat, tick)
            Kernel.THEATER -> kTheater(out, num, pat, step)
            Kernel.PLASMA -> kPlasma(out, num, pat, tick)
            // The motion kernel ignores the category envelope and uses the context's motion
            // envelope instead.
            Kernel.MOTION -> kMotion(out, num, pat, ctx.motionEnvelope())
            Kernel.COMET -> kComet(out, num, pat, tick, step, envBeat)
            Kernel.FIREWORKS -> kFireworks(out, num, pat, tick, envBeat)
            Kernel.TWINKLES -> kTwinkles(out, num, pat, tick)
            Kernel.NOISE -> kNoise(out, num, pat, tick)
            Kernel.LIGHTNING -> kLightning(out, num, pat, tick, envBeat)
            Kernel.BOUNCE -> kBounce(out, num, pat, tick, step)
            Kernel.PALETTE_CHASE -> kPaletteChase(out, num, pat, step)
            Kernel.SCANNER -> kScanner(out, num, pat, tick, step)
            // The heartbeat kernel gets the whole context because it reads the clock and the last
            // beat time directly.
            Kernel.HEARTBEAT -> kHeartbeat(out, num, pat, ctx, envBeat)
            Kernel.PACIFICA -> kPacifica(out, num, pat, tick)
            Kernel.AURORA -> kAurora(out, num, pat, tick)
            Kernel.MATRIX -> kMatrix(out, num, pat, tick)
            Kernel.CONFETTI -> kConfetti(out, num, pat, tick)
            Kernel.JUGGLE -> kJuggle(out, num, pat, tick)
            Kernel.ELECTRIC -> kElectric(out, num, pat, tick, envBeat)
            Kernel.VU_METER -> kVuMeter(out, num, pat, envBeat)
            Kernel.SPIRAL -> kSpiral(out, num, pat, tick, step)
            Kernel.COMET_TRAIL -> kComet(out, num, pat, tick, step, envBeat)
            Kernel.COMET_MULTI -> kChaser(out, num, pat, step, envBeat)
            Kernel.METEOR_SPARK -> kMeteor(out, num, pat, tick, step)
            Kernel.WAVE_MULTI -> kWave(out, num, pat, step)
            Kernel.FILL_WIPE -> kChaser(out, num, pat, step, envBeat)
            Kernel.PING_PONG -> kBounce(out, num, pat, tick, step)
            Kernel.SEGMENT_CHASE -> kPaletteChase(out, num, pat, step)
            Kernel.SPARKLE_CHASE -> kSparkle(out, num, pat, step, envBeat > 60)
            // The five audio kernels read band levels or energy from the context instead of the
            // category envelope.
            Kernel.SR_BASS_BOUNCE -> kSrBassBounce(out, num, pat, tick, ctx)
            Kernel.SR_FREQ_CHASE -> kSrFreqChase(out, num, pat, ctx)
            Kernel.SR_PEAK_RIPPLE -> kSrPeakRipple(out, num, pat, tick, ctx)
            Kernel.SR_FFT_BAR -> kSrFftBar(out, num, pat, ctx)
            Kernel.SR_ENERGY_WAVE -> kSrEnergyWave(out, num, pat, tick, ctx)
            else -> out.fill(0)
        }

        // Beat pulse depth: stby keeps its authored beatBoost, beat gets a
        // floor of 80 and every other category a floor of 35.
        val effBoost = when (pat.category) {
            "stby" -> pat.beatBoost
            "beat" -> pat.beatBoost.coerceAtLeast(80)
            else   -> pat.beatBoost.coerceAtLeast(35)
        }
        // This runs after the kernel, so it scales whatever the kernel wrote, trail-buffer copies
        // included. The trail buffers themselves stay unscaled.
        applyBeatPulse(out, num, effBoost, envBeat)

        // Brightness is applied last, so a brightness of 255 or more leaves the beat-pulsed frame
        // unchanged.
        scaleAll(out, num, ctx.brightness)
    }

    // ─── Contrast mask composition ──────────────────────────────────────────
    // Structural masks composed over kernel output. Modes:
    //   1 dots — every Nth pixel kept
    //   2 wipe — a sweeping lit band, rest dark
    //   otherwise bars — rolling sine bands with dark troughs

    private fun kernelNeedsMask(k: Int): Boolean = when (k) {
        // Kernels listed here return false; every other kernel code returns true.
        Kernel.CHASER, Kernel.GLITTER, Kernel.SPARKLE, Kernel.DUAL, Kernel.STROBE, Kernel.THEATER,
        Kernel.COMET_MULTI, Kernel.FILL_WIPE, Kernel.PING_PONG, Kernel.SPARKLE_CHASE -> false
        else -> true
    }

    /**
     * Dispatches on p.mode. Any mode other than dots or wipe falls through to the bars mask.
     */
    private fun applyContrastMask(out: IntArray, num: Int, tick: Int, p: PatternInfo) {
        when (p.mode) {
            MaskMode.DOTS -> maskDots(out, num, tick, p)
            MaskMode.WIPE -> maskWipe(out, num, tick, p)
            else -> maskBars(out, num, tick, p)
        }
    }

    // Sine bands of period 12 drifting along the strip; values below 76 go
    // dark, the rest fade in from a floor of 60.
    private fun maskBars(out: IntArray, num: Int, tick: Int, p: PatternInfo) {
        // With period 12 the sine index v*256/12 steps by about 21, covering one full sine cycle
        // every 12 pixels.
        val period = 12
        // Standby drifts one pixel every 20 ticks, other categories one every 8.
        val driftDiv = if (p.category == "stby") 20 else 8
        val drift = tick / driftDiv
        for (i in 0 until num) {
            // The double modulo keeps v in 0..11 even when i + drift is negative.
            val v = ((i + drift) % period + period) % period
            val s = sin8(v * 256 / period)
            // Example: s = 76 gives fade 60, and s = 255 gives 255 + 60, which the next line caps
            // at 255. Values from 76 up therefore map onto about 60..255.
            val fade = if (s < 76) 0 else ((s - 76) * 255 / 179).coerceIn(0, 255) + 60
            val caped = minOf(255, fade)
            // Pixels at exactly 255 are skipped, because scale8 by 255 would still dim them
            // slightly.
            if (caped < 255) dimAt(out, i, caped)
        }
    }

    // Every nth pixel keeps its color; the rest go dark. Time offset
    // gives slow drift.
    //   beat:  stride 3
    //   other: stride 4
    private fun maskDots(out: IntArray, num: Int, tick: Int, p: PatternInfo) {
        // A stride of 3 keeps one pixel in three lit; a stride of 4 keeps one in four.
        val n = if (p.category == "beat") 3 else 4
        val driftDiv = if (p.category == "stby") 30 else 12
        val drift = tick / driftDiv
        for (i in 0 until num) {
            // Adding drift shifts which pixels survive, so the lit dots walk along the strip over
            // time.
            val v = ((i + drift) % n + n) % n
            if (v != 0) out[i] = 0
        }
    }

    // A lit band covering 40% of each 20-pixel period sweeps along the strip;
    // the rest goes dark.
    private fun maskWipe(out: IntArray, num: Int, tick: Int, p: PatternInfo) {
        val period = 20
        val driftDiv = if (p.category == "stby") 15 else 5
        val drift = tick / driftDiv
        for (i in 0 until num) {
            // Subtracting drift moves the band toward higher indices as tick grows.
            val v = ((i - drift) % period + period) % period
            // period*4/10 is 8, so pixels 0..7 of each 20-pixel period stay lit and pixels 8..19
            // are cleared.
            if (v >= period * 4 / 10) out[i] = 0
        }
    }

    /** Multiply a single pixel's RGB by a 0..255 factor. */
    private inline fun dimAt(out: IntArray, i: Int, fade: Int) {
        // The top byte of c is discarded, because the result is rebuilt from the three channels
        // only.
        val c = out[i]
        val r = scale8((c ushr 16) and 0xFF, fade)
        val g = scale8((c ushr 8)  and 0xFF, fade)
        val b = scale8( c          and 0xFF, fade)
        out[i] = (r shl 16) or (g shl 8) or b
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Per-pixel hue offset. Three modes encoded in pat:
     *   * hueBase >= 256 → rainbow across the strip, scrolling with tick
     *   * hueSpan == 0   → single-hue (every pixel uses hueBase)
     *   * otherwise      → narrow palette window centered on hueBase
     */
    private fun hueOf(pat: PatternInfo, i: Int, tick: Int, num: Int): Int {
        // Example: pixel 10 at tick 5 gives hue (60 + 10) = 70. Neighbouring pixels differ by 6
        // hue steps, and the whole pattern shifts 2 steps per tick.
        if (pat.hueBase >= 256) return (i * 6 + tick * 2) and 0xff
        if (pat.hueSpan == 0) return pat.hueBase and 0xff
        // Example: hueBase 100, hueSpan 40, num 20. Pixel 0 gets offset -20 and hue 80; pixel 19
        // gets offset 18 and hue 118.
        val offset = (pat.hueSpan * i / num) - pat.hueSpan / 2
        // Masking with 0xff wraps hues below 0 or above 255 around the colour wheel.
        return (pat.hueBase + offset) and 0xff
    }

    /**
     * HSV → 0x00RRGGBB. h,s,v are 0..255. Pure math, no allocations.
     */
    private fun hsv(h: Int, s: Int, v: Int): Int {
        // All inputs are masked to 8 bits, so out-of-range arguments wrap rather than fail.
        val hh = h and 0xff; val ss = s and 0xff; val vv = v and 0xff
        // Zero saturation is pure grey, with all three channels equal to v.
        if (ss == 0) {
            return (vv shl 16) or (vv shl 8) or vv
        }
        // 255/43 is 5, so region falls in 0..5, one region per sixth of the wheel.
        val region = hh / 43
        // rem is the position inside the region, scaled to 0..252.
        val rem = (hh - region * 43) * 6

        // pC is the channel floor. qC falls as rem grows and tC rises as rem grows; these give the
        // two ramps between primary colours.
        val pC = (vv * (255 - ss)) ushr 8
        val qC = (vv * (255 - ((ss * rem) ushr 8))) ushr 8
        val tC = (vv * (255 - ((ss * (255 - rem)) ushr 8))) ushr 8

        val r: Int; val g: Int; val b: Int
        // Example: h 128, s 255, v 200. This gives region 2 and rem 252, so pC = 0 and tC = 197,
        // yielding r 0, g 200, b 197.
        when (region) {
            0 -> { r = vv; g = tC; b = pC }
            1 -> { r = qC; g = vv; b = pC }
            2 -> { r = pC; g = vv; b = tC }
            3 -> { r = pC; g = qC; b = vv }
            4 -> { r = tC; g = pC; b = vv }
            else -> { r = vv; g = pC; b = qC }
        }
        return (r shl 16) or (g shl 8) or b
    }

    /** 8-bit sine: one period over 0..255 input, output 0..255, via Math.sin. */
    private fun sin8(x: Int): Int {
        // Maps 0..255 onto one full turn of 0..2π.
        val t = ((x and 0xff) * 2.0 * PI / 256.0)
        // x = 0 gives 127, x = 64 gives 255 and x = 192 gives 0. The result never exceeds 255, so
        // the mask does not change it.
        return (((sin(t) + 1.0) * 127.5).toInt()) and 0xff
    }

    /**
     * Infix ushr binds looser than *, so this is (v*s) >> 8. For example, 200 and 128 give 100,
     * while 255 and 255 give 254, so scale8 never returns a full 255.
     */
    private fun scale8(v: Int, s: Int): Int = (v and 0xff) * (s and 0xff) ushr 8

    /** Scale down all pixels so beat-boosted peaks still look stage-ready (not blown out). */
    private fun applyBeatPulse(out: IntArray, num: Int, beatBoost: Int, env: Int) {
        // A beatBoost of 0 leaves the frame untouched. Only the stby category can reach this,
        // since the others are floored at 35 or 80.
        if (beatBoost == 0) return
        // Base dim so the boosted peak lands back at ~full brightness when env=255.
        val dimAmt = scale8(beatBoost, 180) // residual dim at rest
        // Example with beatBoost 80: dimAmt is 56. An envelope of 0 gives br 199, and an envelope
        // of 255 gives 199 + 55 = 254, so pixels swing between about 78% and almost full level.
        val br = minOf(255, 255 - dimAmt + scale8(env, dimAmt))
        scaleAll(out, num, br)
    }

    private fun scaleAll(out: IntArray, num: Int, s: Int) {
        // A factor of 255 or above is skipped rather than applied, because scale8 by 255 would
        // still dim each channel by one step.
        if (s >= 255) return
        for (i in 0 until num) {
            val c = out[i]
            val r = scale8((c ushr 16) and 0xff, s)
            val g = scale8((c ushr 8)  and 0xff, s)
            val b = scale8( c          and 0xff, s)
            out[i] = (r shl 16) or (g shl 8) or b
        }
    }

    // ─── Kernels ─────────────────────────────────────────────────────────────
    // Each kernel writes `num` pixels to `out`.

    private fun kKnall(out: IntArray, num: Int, p: PatternInfo, tick: Int, step: Int, env: Int) {
        // Explosive swells — sine envelope traveling through pixel space.
        val e = scale8(env, p.beatBoost)
        // e caps the swell brightness: scale8(env, beatBoost), so a silent envelope or a zero
        // beatBoost leaves the strip dark.
        for (i in 0 until num) {
            // Adjacent pixels are 12 phase steps apart, and the wave moves 6 phase steps per step.
            val phase = (i * 12 - step * 6) and 0xff
            var v = sin8(phase)
            v = scale8(v, e)
            // For rainbow-base patterns all pixels share a hue that jumps 31 steps every tick.
            val hue = if (p.hueBase >= 256) (tick * 31) and 0xff
                      else if (p.hueSpan > 0) hueOf(p, i, tick, num)
                      else p.hueBase and 0xff
            out[i] = hsv(hue, p.sat, v)
        }
    }

    /**
     * Draws a single lit head with a fading tail of width pixels behind it, on a cleared strip.
     */
    private fun kChaser(out: IntArray, num: Int, p: PatternInfo, step: Int, env: Int) {
        out.fill(0)
        // The head is never dimmer than 60 on the envelope scale, so the chaser stays visible
        // between beats.
        val e = minOf(255, env + 60)
        val w = maxOf(1, p.width)
        // The head advances one pixel per step and wraps at the strip end.
        val pos = ((step % num) + num) % num
        for (i in 0 until w) {
            val px = ((pos - i) % num + num) % num
            // Example: width 4 gives a tail step of 63, so levels are 255, 192, 129, 66. If width
            // exceeds num, the tail wraps onto pixels already written and overwrites them.
            var v = 255 - (255 / w) * i
            v = scale8(v, e)
            // Tail pixels are coloured by their own position px, with step standing in as the tick
            // for hueOf.
            val hue = if (p.hueBase >= 256) (step * 3 + px) and 0xff else hueOf(p, px, step, num)
            out[px] = hsv(hue, p.sat, v)
        }
    }

    /**
     * Same head-and-tail geometry as the chaser, but at full brightness with no envelope, and
     * always at the base hue.
     */
    private fun kMeteor(out: IntArray, num: Int, p: PatternInfo, tick: Int, step: Int) {
        out.fill(0)
        val w = maxOf(1, p.width)
        val pos = ((step % num) + num) % num
        for (i in 0 until w) {
            val px = ((pos - i) % num + num) % num
            val v = 255 - (255 / w) * i
            val hue = p.hueBase and 0xff
            out[px] = hsv(hue, p.sat, v)
        }
    }

    /**
     * Hue and brightness both travel along the strip at different rates, so colour bands and
     * bright bands slide past each other.
     */
    private fun kRainbow(out: IntArray, num: Int, p: PatternInfo, step: Int, env: Int) {
        for (i in 0 until num) {
            val hue = ((i * 6 - step * 2) and 0xff)
            val bri = sin8((i * 10 - step * 3) and 0xff)
            // Brightness below 60 is cut to black. Above that, the gain is 195 plus half the
            // boosted envelope, capped at 255. At rest, a sine peak of 255 lands at 60 + 148 =
            // 208.
            val v = if (bri < 60) 0 else 60 + scale8(bri - 60, (scale8(env, p.beatBoost / 2) + 195).coerceAtMost(255))
            out[i] = hsv(hue, 220, v)
        }
    }

    /**
     * Lights one pixel in every sp, where sp is the width but at least 2. The lit comb shifts one
     * pixel per step.
     */
    private fun kGlitter(out: IntArray, num: Int, p: PatternInfo, tick: Int, step: Int, env: Int) {
        val sp = maxOf(2, p.width)
        val e = minOf(255, env + 60)
        for (i in 0 until num) {
            val m = ((i - step) % sp + sp) % sp
            // Lit pixels take the envelope plus 60 (capped at 255); all others are written black
            // through hsv with v 0.
            val v = if (m == 0) e else 0
            out[i] = hsv(hueOf(p, i, tick, num), p.sat, v)
        }
    }

    /**
     * Draws white dots every 8 pixels, moving with step. The beat flag adds a second dot halfway
     * between them.
     */
    private fun kSparkle(out: IntArray, num: Int, p: PatternInfo, step: Int, beatBoost: Boolean) {
        val sp = 8
        val boost = if (beatBoost) 1 else 0
        for (i in 0 until num) {
            val m = ((i - step) % sp + sp) % sp
            val on = (m == 0) || (boost == 1 && m == sp / 2)
            val v = if (on) 255 else 0
            out[i] = (v shl 16) or (v shl 8) or v
        }
    }

    private fun kBreath(out: IntArray, num: Int, p: PatternInfo, tick: Int) {
        // The breath cycle spans 128 ticks, because sin8 wraps its input at 256.
        val s = sin8(tick * 2)
        val peak = scale8(s, 240)
        for (i in 0 until num) {
            val spatial = sin8((i * 14) and 0xff)
            // Pixels where the fixed spatial sine falls below 80 stay dark, leaving gaps that do
            // not move while the whole strip breathes.
            val v = if (spatial < 80) 0 else scale8(peak, spatial)
            // With hueSpan > 0 the hue ramps from hueBase across the strip. Otherwise every pixel
            // uses hueBase.
            val hue = if (p.hueSpan > 0) (p.hueBase + p.hueSpan * i / num) and 0xff else p.hueBase and 0xff
            out[i] = hsv(hue, p.sat, v)
        }
    }

    private fun kSine(out: IntArray, num: Int, p: PatternInfo, step: Int) {
        for (i in 0 until num) {
            // The plain travelling sine goes fully dark at its troughs, with no cutoff threshold.
            val v = sin8((i * 10 + step * 4) and 0xff)
            val hue = if (p.hueSpan > 0) (p.hueBase + p.hueSpan * i / num) and 0xff else p.hueBase and 0xff
            out[i] = hsv(hue, p.sat, v)
        }
    }

    /**
     * Two heads start half a strip apart and move together. They are added with saturation, so
     * overlapping tails brighten instead of overwriting.
     */
    private fun kDual(out: IntArray, num: Int, p: PatternInfo, step: Int) {
        val pos1 = ((step % num) + num) % num
        val pos2 = ((num / 2 + step) % num + num) % num
        out.fill(0)
        val w = maxOf(1, p.width)
        val h1 = p.hueBase and 0xff
        // The second head's hue is offset from the first by hueSpan.
        val h2 = (p.hueBase + p.hueSpan) and 0xff
        for (i in 0 until w) {
            val px1 = ((pos1 - i) % num + num) % num
            val px2 = ((pos2 - i) % num + num) % num
            val v = 255 - (255 / w) * i
            addColor(out, px1, hsv(h1, p.sat, v))
            addColor(out, px2, hsv(h2, p.sat, v))
        }
    }

    /**
     * Adds c to the pixel channel by channel, clamping each channel at 255 so one channel never
     * carries into the next.
     */
    private fun addColor(out: IntArray, i: Int, c: Int) {
        val old = out[i]
        val r = minOf(255, ((old ushr 16) and 0xff) + (( c ushr 16) and 0xff))
        val g = minOf(255, ((old ushr 8)  and 0xff) + ((c ushr 8)  and 0xff))
        val b = minOf(255, ( old and 0xff) +          ( c and 0xff))
        out[i] = (r shl 16) or (g shl 8) or b
    }

    private fun kStrobe(out: IntArray, num: Int, p: PatternInfo, tick: Int, on: Boolean) {
        // Without the beat flag the strobe is on for 4 ticks out of every 16: ticks 0..3, 16..19
        // and so on.
        val active = on || ((tick / 4) % 4 == 0)
        val col = if (active) hsv(p.hueBase and 0xff, p.sat, 255) else 0
        for (i in 0 until num) out[i] = col
    }

    private fun kWave(out: IntArray, num: Int, p: PatternInfo, step: Int) {
        for (i in 0 until num) {
            val v = sin8((i * 8 - step * 3) and 0xff)
            // For a rainbow base the hue follows position and step. Otherwise it rises with the
            // wave value, up to hueBase + hueSpan at the crest.
            val hue = if (p.hueBase >= 256) (i * 4 + step) and 0xff
                      else (p.hueBase + (p.hueSpan * v / 255)) and 0xff
            out[i] = hsv(hue, p.sat, v)
        }
    }

    private fun kRipple(out: IntArray, num: Int, p: PatternInfo, step: Int) {
        // For odd num the middle pixel sits at radius 0. For even num, pixel num/2 is the centre
        // and the two sides are one pixel out of step.
        val center = num / 2
        val period = 40
        for (i in 0 until num) {
            // Symmetric radius from the center.
            val r = kotlin.math.abs(i - center)
            // The rings move outward as step grows and repeat every 40 pixels of radius.
            val phase = (((r - step) % period) + period) % period
            // phase * 256 / 40 spreads the 0..39 phase over one full sine turn.
            val v = sin8(phase * 256 / period)
            out[i] = hsv(p.hueBase and 0xff, p.sat, v)
        }
    }

    private fun kFire(out: IntArray, num: Int, p: PatternInfo, tick: Int) {
        for (i in 0 until num) {
            // The hue varies by up to 31 above hueBase, so flames stay within a narrow band.
            val h = (p.hueBase + ((i * 3 + tick) and 0x1f)) and 0xff
            val a = sin8((i * 20 + tick * 7) and 0xff)
            val b = sin8((i * 11 - tick * 5) and 0xff)
            val mix = (a + b) / 2
            // Averages two crossing sines, then remaps 90..255 onto 0..255. Example: mix 172 gives
            // v 126.
            val v = if (mix < 90) 0 else (mix - 90) * 255 / (255 - 90)
            out[i] = hsv(h, 255, v)
        }
    }

    private fun kTheater(out: IntArray, num: Int, p: PatternInfo, step: Int) {
        val w = maxOf(1, p.width)
        val period = w * 2
        val col = hsv(p.hueBase and 0xff, p.sat, 255)
        // Low-saturation patterns get a faint bluish-grey gap colour instead of black.
        val dim = if (p.sat < 100) 0x3c3c50 else 0x000000
        for (i in 0 until num) {
            // Blocks of width lit pixels alternate with width dark ones. The pattern advances one
            // pixel every 3 steps.
            val m = ((i - step / 3) % period + period) % period
            out[i] = if (m < w) col else dim
        }
    }

    private fun kPlasma(out: IntArray, num: Int, p: PatternInfo, tick: Int) {
        for (i in 0 until num) {
            val a = sin8((i * 5  + tick * 3) and 0xff)
            val b = sin8((i * 7  - tick * 5) and 0xff)
            val mid = (a + b) / 2
            // The hue moves within hueBase..hueBase+hueSpan in step with the combined wave value.
            val h = (p.hueBase + p.hueSpan * mid / 255) and 0xff
            // Below 100 the pixel goes black, so the plasma shows as separate blobs.
            val v = if (mid < 100) 0 else mid
            out[i] = hsv(h, p.sat, v)
        }
    }

    private fun kMotion(out: IntArray, num: Int, p: PatternInfo, motionEnv: Int) {
        for (i in 0 until num) {
            // A fixed spatial sine is scaled by the motion envelope, so the strip is dark when
            // there is no motion.
            val v = scale8(sin8((i * 12) and 0xff), motionEnv)
            out[i] = hsv(p.hueBase and 0xff, p.sat, v)
        }
    }

    /** Comet in wipe mode (hueSpan==0) bounces between ends; loop mode runs a single
     *  direction and relies on wrap-around. */
    private fun kComet(out: IntArray, num: Int, p: PatternInfo, tick: Int, step: Int, env: Int) {
        // The buffer persists between frames. Each frame decays the trail first, then paints a new
        // head.
        val trail = trailFor(p.id, num)
        val buf = trail.buf
        // per-category trail dim
        val dimK = when (p.category) { "beat" -> 200; "slowbeat" -> 225; else -> 240 }
        for (i in 0 until num) {
            val c = buf[i]
            val r = scale8((c ushr 16) and 0xff, dimK)
            val g = scale8((c ushr 8) and 0xff, dimK)
            val b = scale8(c and 0xff, dimK)
            buf[i] = (r shl 16) or (g shl 8) or b
        }
        // bounced for wipe, wrapped for loop
        val cycle = num * 2
        // With hueSpan 0 the head bounces. Example: num 10, cycle 20, phase 12 gives index 20 - 1
        // - 12 = 7, so both end pixels are held for two steps.
        val i: Int = if (p.hueSpan == 0) {
            val rawPhase = ((step % cycle) + cycle) % cycle
            if (rawPhase < num) rawPhase else cycle - 1 - rawPhase
        } else {
            ((step % num) + num) % num
        }
        val hue = if (p.hueBase >= 256) (tick * 5) and 0xff else p.hueBase and 0xff
        // The head is at least 200 bright and reaches 255 once the envelope is 55 or more.
        val boost = minOf(255, env + 200)
        buf[i] = hsv(hue, p.sat, boost)
        // Only the copy in out is later scaled by render, so the stored trail keeps its undimmed
        // values.
        System.arraycopy(buf, 0, out, 0, num)
    }

    /**
     * Each frame fades the persistent buffer to 200/256, then adds one or more five-pixel bursts.
     */
    private fun kFireworks(out: IntArray, num: Int, p: PatternInfo, tick: Int, env: Int) {
        // spawn 1 spark per tick, 3 on a strong beat, with fading trail
        val trail = trailFor(p.id, num)
        val buf = trail.buf
        for (i in 0 until num) {
            val c = buf[i]
            val r = scale8((c ushr 16) and 0xff, 200)
            val g = scale8((c ushr 8) and 0xff, 200)
            val b = scale8(c and 0xff, 200)
            buf[i] = (r shl 16) or (g shl 8) or b
        }
        // An envelope above 100 spawns 3 bursts this frame instead of 1.
        val spawnRate = if (env > 100) 3 else 1
        repeat(spawnRate) { s ->
            val seed = ((tick * 0x9E3779B1.toInt()) xor (s * 0x9E37)) and 0x7fffffff
            // seed is masked to be non-negative, so center is a valid index.
            val center = seed % num
            val hue = if (p.hueBase >= 256) (seed / num) and 0xff
                       else (p.hueBase + (seed / num) % maxOf(1, p.hueSpan)) and 0xff
            // Burst levels are 255 at the centre, 195 one pixel out and 135 two pixels out, so the
            // v > 0 test always passes. Bursts near the ends wrap around.
            for (dx in -2..2) {
                val px = ((center + dx) % num + num) % num
                val v = 255 - kotlin.math.abs(dx) * 60
                if (v > 0) addColor(buf, px, hsv(hue, p.sat, v))
            }
        }
        System.arraycopy(buf, 0, out, 0, num)
    }

    /**
     * Decays the persistent buffer to 230/256 each frame, then sets a few random pixels to full
     * brightness.
     */
    private fun kTwinkles(out: IntArray, num: Int, p: PatternInfo, tick: Int) {
        val trail = trailFor(p.id, num)
        val buf = trail.buf
        for (i in 0 until num) {
            val c = buf[i]
            val r = scale8((c ushr 16) and 0xff, 230)
            val g = scale8((c ushr 8) and 0xff, 230)
            val b = scale8(c and 0xff, 230)
            buf[i] = (r shl 16) or (g shl 8) or b
        }
        // sparse spawns — ~1 per 40 pixels per tick
        val spawns = maxOf(1, num / 40)
        repeat(spawns) { s ->
            val seed = ((tick * 0x85EBCA77.toInt()) xor (s * 314159)) and 0x7fffffff
            val i = seed % num
            val h = if (p.hueBase >= 256) (seed / num) and 0xff
                    else (p.hueBase + (seed / num) % maxOf(1, p.hueSpan)) and 0xff
            buf[i] = hsv(h, p.sat, 255)
        }
        System.arraycopy(buf, 0, out, 0, num)
    }

    /**
     * Averages three sines moving at different rates for an irregular pattern that still repeats.
     */
    private fun kNoise(out: IntArray, num: Int, p: PatternInfo, tick: Int) {
        for (i in 0 until num) {
            val a = sin8((i * 11 + tick * 2) and 0xff)
            val b = sin8((i * 17 - tick * 3) and 0xff)
            val c = sin8((i * 5 + tick * 5) and 0xff)
            val n = (a + b + c) / 3
            val h = if (p.hueBase >= 256) (n * 2 + tick) and 0xff
                    else (p.hueBase + p.hueSpan * n / 255) and 0xff
            // Values below 100 go black, leaving bright patches.
            val v = if (n < 100) 0 else n
            out[i] = hsv(h, p.sat, v)
        }
    }

    private fun kLightning(out: IntArray, num: Int, p: PatternInfo, tick: Int, env: Int) {
        // base color + rare bright bolt
        val baseCol = hsv(p.hueBase and 0xff, p.sat, 20)
        for (i in 0 until num) out[i] = baseCol
        // strike interval depends on category so beat/slowbeat strike at different rates
        val strikeIv: Int = when (p.category) {
            "beat" -> 8
            "slowbeat" -> 15
            else -> 25
        }
        // A bolt shows during the first 2 ticks of each interval. Both ticks share tick/strikeIv,
        // so they redraw the same bolt.
        if (tick % strikeIv < 2) {
            val seed = ((tick / strikeIv) * 0x9E3779B1.toInt())
            val center = (seed and 0x7fffffff) % num
            // The half-width is 1..4, taken from bits 8–9 of the seed.
            val strikeW = ((seed ushr 8) and 0x3) + 1
            for (dx in -strikeW..strikeW) {
                val px = ((center + dx) % num + num) % num
                // Example: half-width 3 gives a falloff step of 63, so levels are 255, 192, 129,
                // 66 outward. Bolt pixels are pure white.
                val v = 255 - kotlin.math.abs(dx) * (255 / (strikeW + 1))
                out[px] = (v shl 16) or (v shl 8) or v
            }
        }
    }

    private fun kBounce(out: IntArray, num: Int, p: PatternInfo, tick: Int, step: Int) {
        out.fill(0)
        // Two balls on independent rates so they don't paint the same pixels.
        val cycle = num * 2
        // Ball A bounces across the strip once every num steps each way, as in the comet's wipe
        // mode.
        val rawA = ((step % cycle) + cycle) % cycle
        val posA = if (rawA < num) rawA else cycle - 1 - rawA
        // Ball B moves at 1.3 times ball A's rate, so the two drift in and out of phase. Example:
        // num 10, step 15 puts A at 4 and B at 0.
        val step2 = (step * 13) / 10
        val rawB = ((step2 % cycle) + cycle) % cycle
        val posB = if (rawB < num) rawB else cycle - 1 - rawB
        val h1 = p.hueBase and 0xff
        // The second ball's hue is at least 60 steps away from the first.
        val h2 = (p.hueBase + maxOf(60, p.hueSpan)) and 0xff
        // Each ball spreads width/2 pixels to each side, with at least 1.
        val w = maxOf(1, p.width / 2)
        for (k in 0 until w) {
            val v = 255 - (255 / w) * k
            val px1a = ((posA - k) % num + num) % num
            val px1b = ((posA + k) % num + num) % num
            addColor(out, px1a, hsv(h1, p.sat, v)); addColor(out, px1b, hsv(h1, p.sat, v))
            val px2a = ((posB - k) % num + num) % num
            val px2b = ((posB + k) % num + num) % num
            addColor(out, px2a, hsv(h2, p.sat, v)); addColor(out, px2b, hsv(h2, p.sat, v))
        }
    }

    /**
     * Four hues at fixed offsets from hueBase form a palette. Positions along the strip blend
     * between neighbouring entries.
     */
    private fun kPaletteChase(out: IntArray, num: Int, p: PatternInfo, step: Int) {
        val palette = intArrayOf(
            p.hueBase and 0xff,
            (p.hueBase + 42) and 0xff,
            (p.hueBase + 128) and 0xff,
            (p.hueBase + 200) and 0xff
        )
        for (i in 0 until num) {
            // Four hue-position units per pixel, so one pass through all four entries covers 64
            // pixels.
            val pos = (i * 4 + step) and 0xff
            val idx = (pos / 64) and 3
            val next = (idx + 1) and 3
            val frac = pos % 64
            // Blends numerically between the two hues, not around the colour wheel. Example:
            // hueBase 0, pos 100 gives idx 1 and frac 36, so (42·27 + 128·36)/63 = 91.
            val h = ((palette[idx] * (63 - frac) + palette[next] * frac) / 63) and 0xff
            val s = sin8((i * 6 - step * 2) and 0xff)
            // The brightness sine is cut below 90, so the palette shows through in separate bands.
            val v = if (s < 90) 0 else s
            out[i] = hsv(h, p.sat, v)
        }
    }

    /**
     * Fades the persistent buffer to 170/256 per frame for a short tail, then paints a 3-pixel dot
     * at the bouncing position.
     */
    private fun kScanner(out: IntArray, num: Int, p: PatternInfo, tick: Int, step: Int) {
        // bouncing dot with trailing fade
        val trail = trailFor(p.id, num)
        val buf = trail.buf
        for (i in 0 until num) {
            val c = buf[i]
            val r = scale8((c ushr 16) and 0xff, 170)
            val g = scale8((c ushr 8) and 0xff, 170)
            val b = scale8(c and 0xff, 170)
            buf[i] = (r shl 16) or (g shl 8) or b
        }
        val cycle = num * 2
        val ph = ((step % cycle) + cycle) % cycle
        // Bounce position, computed like the comet's wipe mode: num 10, phase 15 gives 20 - 1 - 15
        // = 4.
        val pos = if (ph < num) ph else cycle - 1 - ph
        for (dx in -1..1) {
            val px = ((pos + dx) % num + num) % num
            val hue = if (p.hueBase >= 256) (tick * 3) and 0xff else p.hueBase and 0xff
            // The centre pixel is at 255 and its two neighbours at 180. At the ends the neighbour
            // wraps to the opposite end.
            val v = if (dx == 0) 255 else 180
            buf[px] = hsv(hue, p.sat, v)
        }
        System.arraycopy(buf, 0, out, 0, num)
    }

    private fun kHeartbeat(out: IntArray, num: Int, p: PatternInfo, ctx: RenderContext, env: Int) {
        // treat beat as systole pulse — brief double-pump
        val beatMs = ctx.beatIntervalMs()
        // An interval of 0 is treated as having no beat, and the strip shows a steady dim glow at
        // level 40.
        if (beatMs == 0) {
            val base = hsv(p.hueBase and 0xff, p.sat, 40)
            for (i in 0 until num) out[i] = base
            return
        }
        // A last beat time in the future is treated as 0 ms since the beat.
        val since = (ctx.nowMs - ctx.lastBeatMs).coerceAtLeast(0)
        // First pump: 255 fading to near 0 over 80 ms. Second pump: from 130 to 210 ms, fading
        // from 220. Otherwise the level rests at 30. The clamp keeps at least 20, so 79 ms gives
        // 20, not 4.
        val puls = when {
            since < 80 -> 255 - (since * 255 / 80).toInt()
            since in 130..210 -> 220 - (((since - 130) * 220) / 80).toInt()
            else -> 30
        }.coerceIn(20, 255)
        // For a rainbow base, the hue moves one step every 40 ms of wall clock, not by tick.
        val hue = 0xff and (if (p.hueBase >= 256) (ctx.nowMs / 40).toInt() else p.hueBase)
        val col = hsv(hue, p.sat, puls)
        for (i in 0 until num) out[i] = col
    }

    private fun kPacifica(out: IntArray, num: Int, p: PatternInfo, tick: Int) {
        for (i in 0 until num) {
            val w1 = sin8((i * 5 + tick * 2) and 0xff)
            val w2 = sin8((i * 3 - tick * 3) and 0xff)
            val w3 = sin8((i * 7 + tick) and 0xff)
            val sum = (w1 + w2 + w3) / 3
            // A hueSpan of 0 falls back to a 40-step hue band, so this kernel always varies its
            // hue.
            val h = (p.hueBase + (if (p.hueSpan == 0) 40 else p.hueSpan) * sum / 255) and 0xff
            val v = if (sum < 100) 0 else sum
            out[i] = hsv(h, p.sat, v)
        }
    }

    /**
     * The hue ignores hueBase: it always stays in 96..200, moving with the averaged slow sines.
     */
    private fun kAurora(out: IntArray, num: Int, p: PatternInfo, tick: Int) {
        for (i in 0 until num) {
            // Integer division of tick by 2 and 3 makes these waves drift more slowly than most
            // kernels.
            val a = sin8((i * 2 + tick / 2) and 0xff)
            val b = sin8((i * 3 - tick / 3) and 0xff)
            val n = (a + b) / 2
            val h = (96 + (n * 104 / 255)) and 0xff  // hue band 96..200
            val v = if (n < 110) 0 else n
            out[i] = hsv(h, p.sat, v)
        }
    }

    /**
     * Fades the persistent buffer to 210/256 per frame and drops a new full-brightness pixel at
     * the base hue on even ticks.
     */
    private fun kMatrix(out: IntArray, num: Int, p: PatternInfo, tick: Int) {
        val trail = trailFor(p.id, num)
        val buf = trail.buf
        for (i in 0 until num) {
            // dim the trail
            val c = buf[i]
            val g = scale8((c ushr 8) and 0xff, 210)
            val r = scale8((c ushr 16) and 0xff, 210)
            val b = scale8(c and 0xff, 210)
            buf[i] = (r shl 16) or (g shl 8) or b
        }
        // spawn drops every 2 ticks
        if (tick % 2 == 0) {
            val seed = (tick * 0x9E3779B1.toInt())
            // Masked to be non-negative, so head is always a valid index.
            val head = (seed and 0x7fffffff) % num
            val hue = p.hueBase and 0xff
            buf[head] = hsv(hue, p.sat, 255)
        }
        System.arraycopy(buf, 0, out, 0, num)
    }

    /**
     * Fades the persistent buffer to 220/256 and sets 2 hashed pixels to full brightness each
     * frame. A second call within the same tick hits the same pixels.
     */
    private fun kConfetti(out: IntArray, num: Int, p: PatternInfo, tick: Int) {
        val trail = trailFor(p.id, num)
        val buf = trail.buf
        for (i in 0 until num) {
            val c = buf[i]
            val r = scale8((c ushr 16) and 0xff, 220)
            val g = scale8((c ushr 8) and 0xff, 220)
            val b = scale8(c and 0xff, 220)
            buf[i] = (r shl 16) or (g shl 8) or b
        }
        val rngSeed = tick
        repeat(2) { s ->
            val seed = ((rngSeed * 0x9E3779B1.toInt()) xor (s * 0x41C64E6D)) and 0x7fffffff
            val idx = seed % num
            val h = if (p.hueBase >= 256) (seed / num) and 0xff
                    else (p.hueBase + (seed / num) % maxOf(1, p.hueSpan)) and 0xff
            buf[idx] = hsv(h, p.sat, 255)
        }
        System.arraycopy(buf, 0, out, 0, num)
    }

    /**
     * Eight dots swing back and forth across the strip, each at its own rate, added with
     * saturation where they overlap.
     */
    private fun kJuggle(out: IntArray, num: Int, p: PatternInfo, tick: Int) {
        out.fill(0)
        val n = 8
        for (b in 0 until n) {
            val speedMul = b + 4
            val ph = (tick * speedMul) and 0xff
            // Maps the sine's 0..255 onto 0..num-1. Dots spend longer near the ends, where the
            // sine changes slowly.
            val pos = (sin8(ph) * (num - 1)) / 255
            val h = if (p.hueBase >= 256) (b * 32 + tick / 4) and 0xff
                    else (p.hueBase + maxOf(1, p.hueSpan) / n * b) and 0xff
            addColor(out, pos, hsv(h, p.sat, 200))
        }
    }

    /**
     * Fills a dim base at level 15. During the first 3 ticks of each interval it draws a white arc
     * between two hashed points.
     */
    private fun kElectric(out: IntArray, num: Int, p: PatternInfo, tick: Int, env: Int) {
        val base = hsv(p.hueBase and 0xff, p.sat, 15)
        for (i in 0 until num) out[i] = base
        // per-category strike rate: beat strikes faster than slowbeat
        val iv = when {
            p.category == "beat" -> 5
            p.category == "slowbeat" -> 12
            else -> 25
        }
        if (tick % iv < 3) {
            val seed = ((tick / iv) * 0x9E3779B1.toInt()) and 0x7fffffff
            val a = seed % num
            // The second endpoint comes from the seed shifted right by 8, so it usually differs
            // from the first. If the two coincide, len is 0 and no arc is drawn.
            val b = ((seed ushr 8) and 0x7fffffff) % num
            val lo = minOf(a, b); val hi = maxOf(a, b)
            val len = hi - lo
            if (len > 0) for (i in lo..hi) {
                val jitter = ((i * 0x47 + tick * 0x11) xor seed) and 0x3
                // jitter 0..3 gives arc levels of 220, 180, 140 or 100 on each pixel.
                val v = 220 - jitter * 40
                val c = (v shl 16) or (v shl 8) or v
                // A pixel is only overwritten when the arc is brighter than its blue channel. The
                // base is at most 15 in blue, so on the first pass every arc pixel is drawn.
                if (v > (out[i] and 0xff)) out[i] = c
            }
        }
    }

    private fun kVuMeter(out: IntArray, num: Int, p: PatternInfo, env: Int) {
        val center = num / 2
        // Half-length scales from 50/255 to the full half-strip with the envelope. Example: num
        // 100 gives 9 pixels at envelope 0 and 50 at envelope 255.
        val len = (center * (50 + env * 205 / 255)) / 255
        for (i in 0 until num) {
            val d = kotlin.math.abs(i - center)
            if (d > len) { out[i] = 0; continue }
            // frac is 0 at the centre and 255 at the tip. Hue 96 at the centre falls to 0 at the
            // tip.
            val frac = if (len == 0) 0 else (d * 255 / len).coerceIn(0, 255)
            val h = ((255 - frac) * 96 / 255) and 0xff  // green→red across length
            out[i] = hsv(h, p.sat, 220)
        }
    }

    private fun kSpiral(out: IntArray, num: Int, p: PatternInfo, tick: Int, step: Int) {
        // tick² / 400 grows faster and faster, so the pattern speeds up until tick wraps. tick is
        // at most 32767, so tick*tick fits in an Int.
        val accel = ((tick * tick / 400) + step) and 0xff
        for (i in 0 until num) {
            val pos = (i * 8 + accel) and 0xff
            // For a rainbow base the hue is just the position value, which gives a full wheel
            // every 32 pixels.
            val h = if (p.hueBase >= 256) pos
                    else (p.hueBase + p.hueSpan * pos / 255) and 0xff
            val s = sin8(pos)
            val v = if (s < 90) 0 else s
            out[i] = hsv(h, p.sat, v)
        }
    }

    // ─── Audio-reactive kernels (41–45) ─────────────────────────────────────
    // Driven by the context's band levels and energy.

    /** Two bars move from the edges inward as the bass level rises, and their
     *  brightness follows it too. Without bass, a fraction of the beat envelope
     *  drives them. Strong bass adds a flash at the center. */
    private fun kSrBassBounce(out: IntArray, num: Int, p: PatternInfo, tick: Int, ctx: RenderContext) {
        val bass = ctx.bassLevel.coerceIn(0f, 1f)
        // Bass above 0.05 drives the bars. Otherwise 40% of the standard beat envelope does, so a
        // full beat gives amp 0.4.
        val amp = if (bass > 0.05f) bass else ctx.beatEnvelope() / 255f * 0.4f
        out.fill(0)
        val center = num / 2
        // Example: num 40, amp 0.5 gives offset 9, so the bars sit at pixels 9 and 30.
        val offset = ((num / 2 - 2) * amp).toInt().coerceAtLeast(0)
        val posL = offset
        val posR = num - 1 - offset
        // Bar half-width grows from 2 to 8 pixels as amp goes from 0 to 1.
        val width = (2 + (6 * amp)).toInt().coerceAtLeast(2)
        val hueL = (if (p.hueBase >= 256) tick * 2 else p.hueBase) and 0xff
        val hueR = (if (p.hueBase >= 256) tick * 2 + 128 else p.hueBase + p.hueSpan) and 0xff
        val v = (60 + 195 * amp).toInt().coerceIn(0, 255)
        for (i in -width..width) {
            // Brightness falls linearly from the bar centre. Pixels outside the strip are skipped
            // rather than wrapped.
            val fall = (255 - kotlin.math.abs(i) * 255 / (width + 1)).coerceAtLeast(0)
            val pL = posL + i; val pR = posR + i
            // The bars combine by per-channel max, so overlapping bars keep the brighter channel
            // rather than adding.
            if (pL in 0 until num) out[pL] = mix(out[pL], hsv(hueL, p.sat, v * fall / 255))
            if (pR in 0 until num) out[pR] = mix(out[pR], hsv(hueR, p.sat, v * fall / 255))
        }
        if (amp > 0.7f) {
            // The centre flash only appears above amp 0.7. It ramps to 255 at amp 1.0, uses the
            // hue opposite hueL, and covers 5 pixels.
            val vf = ((amp - 0.7f) * 850f).toInt().coerceAtMost(255)
            for (x in center - 2..center + 2) {
                if (x in 0 until num) out[x] = mix(out[x], hsv((hueL + 128) and 0xff, p.sat, vf))
            }
        }
    }

    /** The strip is split into three thirds — bass owns the first third,
     *  mid the middle, hi the last. Each band lights its zone up to a
     *  reach proportional to that band's level. */
    private fun kSrFreqChase(out: IntArray, num: Int, p: PatternInfo, ctx: RenderContext) {
        val bass = ctx.bassLevel
        val mid  = ctx.midLevel
        val hi   = ctx.hiLevel
        // The last zone takes the remainder. Example: num 10 gives zones of 3, 3 and 4 pixels.
        val third = num / 3
        val hueBass = p.hueBase and 0xff
        val hueMid  = (p.hueBase + p.hueSpan / 2) and 0xff
        val hueHi   = (p.hueBase + p.hueSpan)    and 0xff
        for (i in 0 until num) {
            val (band, hue, level) = when {
                i < third      -> Triple(0, hueBass, bass)
                i < third * 2  -> Triple(1, hueMid, mid)
                else           -> Triple(2, hueHi, hi)
            }
            val relPos = when (band) {
                // relPos is 0 at the inner edge of each zone and 1 at its far end. For bass it
                // rises toward pixel 0, for mid it rises from the zone middle toward both edges,
                // and for hi it rises toward the strip end.
                0 -> 1f - i.toFloat() / third
                1 -> kotlin.math.abs((i - third).toFloat() / third - 0.5f) * 2f
                else -> (i - third * 2).toFloat() / (num - third * 2)
            }
            val activeUpTo = level.coerceIn(0f, 1f)
            // Pixels whose relPos is within the band level are lit. Brightness falls from 255 at
            // relPos 0 to 153 at the reach limit. A level of 0 leaves the zone dark.
            val v = if (activeUpTo > 0f && relPos <= activeUpTo) ((1f - relPos / activeUpTo.coerceAtLeast(0.01f) * 0.4f) * 255f)
                    .toInt().coerceIn(0, 255) else 0
            out[i] = if (v > 0) hsv(hue, p.sat, v) else 0
        }
    }

    /** Mid/hi/energy peaks spawn a pulse at the strip center that rolls
     *  outward to both ends. */
    private fun kSrPeakRipple(out: IntArray, num: Int, p: PatternInfo, tick: Int, ctx: RenderContext) {
        // Persistent intensity buffer for the ripple front.
        val t = trailFor(p.id + 1000, num)
        // dim existing wave
        val fade = 20
        // Every stored intensity drops by 20 per call, so an isolated peak of 255 fades out in 13
        // calls.
        for (i in 0 until num) t.buf[i] = (t.buf[i] - fade).coerceAtLeast(0)
        // detect peak burst — strongest of mid, hi and scaled energy above threshold → spawn pulse
        val peakStrength = maxOf(ctx.midLevel, ctx.hiLevel, ctx.energy * 0.6f)
        val threshold = 0.35f
        // lastTick limits bursts to at most one per 3 ticks. Its initial -1 lets a burst fire as
        // soon as tick reaches 2; a tick that wrapped below lastTick fires too.
        if (peakStrength > threshold && tick - t.lastTick !in 0..2) {
            t.lastTick = tick
            val center = num / 2
            val strength = (peakStrength * 255f).toInt().coerceIn(0, 255)
            // seed the three center pixels
            for (j in center - 1..center + 1) {
                // Taking the max means a weaker burst never reduces a pulse that is already
                // bright.
                if (j in 0 until num) t.buf[j] = maxOf(t.buf[j], strength)
            }
        }
        // advance the wave outward — each pulse pixel spawns its neighbor
        val center = num / 2
        // The pass runs from the strip start inward, so each pixel reads its inner neighbour's
        // value from before this call: the front moves one pixel per call, each step keeping
        // 230/255 of it (255 → 230 → 207 …).
        for (i in center - 1 downTo 0) {
            val src = center - 1 - i
            val dst = center - 1 -i -1
            // src runs from 0 upward and dst = src - 1, so the front moves toward pixel 0.
            if (dst >= 0) t.buf[dst] = maxOf(t.buf[dst], t.buf[src] * 230 / 255)
        }
        // Same pass toward the strip end. Descending order keeps a value written to i+1 from
        // feeding i+2 within the same call.
        for (i in num - 2 downTo center) {
            val src = i; val dst = i + 1
            // The right-hand pass decays at the same rate as the left: 230/255 per pixel.
            t.buf[dst] = maxOf(t.buf[dst], t.buf[src] * 230 / 255)
        }
        // map intensity into hue + value
        for (i in 0 until num) {
            val v = t.buf[i]
            if (v > 0) {
                val d = kotlin.math.abs(i - center)
                val hue = if (p.hueBase >= 256) (d * 6 + tick) and 0xff
                          else (p.hueBase + p.hueSpan * d / (center + 1)) and 0xff
                out[i] = hsv(hue, p.sat, v)
            } else out[i] = 0
        }
    }

    /** Three bars, one per band (bass/mid/hi) across the strip thirds, each
     *  filled in proportion to its band level with a bright tip. */
    private fun kSrFftBar(out: IntArray, num: Int, p: PatternInfo, ctx: RenderContext) {
        val third = num / 3
        val bands = floatArrayOf(ctx.bassLevel, ctx.midLevel, ctx.hiLevel)
        val hues = intArrayOf(
            p.hueBase and 0xff,
            (p.hueBase + p.hueSpan / 2) and 0xff,
            (p.hueBase + p.hueSpan) and 0xff)
        for (b in 0 until 3) {
            // The last bar extends to num, absorbing the remainder when num is not divisible by 3.
            val start = b * third; val end = if (b == 2) num else (b + 1) * third
            val len = end - start
            // Example: len 33 at level 0.5 fills 16 pixels.
            val filled = (bands[b].coerceIn(0f, 1f) * len).toInt()
            for (i in 0 until len) {
                val idx = start + i
                if (i < filled) {
                    // The last two filled pixels are at 255. Earlier pixels dim slightly along the
                    // bar, from 220 down toward 180.
                    val v = if (i >= filled - 2) 255 else 220 - i * 40 / len.coerceAtLeast(1)
                    out[idx] = hsv(hues[b], p.sat, v.coerceIn(0, 255))
                } else out[idx] = 0
            }
        }
    }

    /** Sine wave along the strip: the number of cycles and the brightness
     *  swing both scale with energy. */
    private fun kSrEnergyWave(out: IntArray, num: Int, p: PatternInfo, tick: Int, ctx: RenderContext) {
        val e = ctx.energy.coerceIn(0f, 1f)
        // Energy 0 draws one sine cycle across the strip; energy 1 draws six.
        val cycles = 1f + 5f * e                           // wave density keys on energy
        // The wave shifts one full cycle every 8 ticks.
        val phase = tick / 8f
        for (i in 0 until num) {
            val u = i.toFloat() / num
            val ang = ((u * cycles + phase) * 2f * kotlin.math.PI).toFloat()
            val s = (kotlin.math.sin(ang.toDouble()) * 0.5 + 0.5).toFloat()
            // Brightness runs 30..90 at zero energy and 30..255 at full energy.
            val v = (30f + (60f + 165f * e) * s).toInt().coerceIn(0, 255)
            val hue = if (p.hueBase >= 256) (i * 4 + tick * 2) and 0xff
                      else (p.hueBase + (p.hueSpan * s).toInt()) and 0xff
            out[i] = hsv(hue, p.sat, v)
        }
    }

    /** Per-channel-max mix — keeps both layers visible without blurring hues. */
    private fun mix(a: Int, b: Int): Int {
        // The arithmetic shift is harmless here because the 0xff mask removes any sign bits.
        val ar = (a shr 16) and 0xff; val ag = (a shr 8) and 0xff; val ab = a and 0xff
        val br = (b shr 16) and 0xff; val bg = (b shr 8) and 0xff; val bb = b and 0xff
        return (kotlin.math.max(ar, br) shl 16) or
               (kotlin.math.max(ag, bg) shl 8) or
               kotlin.math.max(ab, bb)
    }
}
