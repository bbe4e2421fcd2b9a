package ca.evratec.wlednativeandroid.suit.audio

/**
 * DropDetector — detects the "drop" moment in EDM tracks using feature
 * heuristics.
 *
 * State machine:
 *
 *   IDLE ──> BUILDING ──> SILENCE_HELD ──> ARMED ────────> IDLE (drop fired on downbeat)
 *                    └──────────────────> ARMED_DIRECT ──> IDLE (drop fired on downbeat)
 *
 * Signals used:
 *   - Energy (0..1)                 — absolute loudness
 *   - Energy trend                  — recent average vs. older average
 *   - Silence detection             — LOW section or bass confidence < 0.2 after a build
 *   - Section "LOW" / "MED" / "HIGH"
 *   - Downbeat after arming         — the actual drop event
 *
 * Design choice: we do NOT require tempo-grid alignment. The downbeat event
 * IS the drop signal. Once we've seen the MED + rising energy + silence
 * pattern (or a direct switch to HIGH after a long enough build), we ARM.
 * The next downbeat with bass after arming = DROP.
 */
class DropDetector(
    private val buildMinMs: Long = 1_200L,        // min. Bau-Dauer, bevor Silence auch zaehlt
    private val silenceMinMs: Long = 200L,        // min. Stille vor dem Drop
    private val silenceMaxMs: Long = 2_500L,      // max. Stille (sonst kein Drop-Moment mehr)
    private val spikeWindowMs: Long = 2_000L,     // wie lange ARMED aktiv bleibt
    private val cooldownMs: Long = 6_000L,        // Cooldown zwischen zwei Drops
    private val energySpikeDelta: Float = 0.15f,  // naechste Bar muss vs. Stille-Einstieg hoeher sein
) {
    companion object {
        private const val TAG = "DropDetector"
    }

    enum class State { IDLE, BUILDING, SILENCE_HELD, ARMED, ARMED_DIRECT }

    var onDrop: (tsMs: Long) -> Unit = {}

    /**
     * Only state is volatile, so currentState sees the latest transition across threads; the other
     * fields carry no such guarantee.
     */
    @Volatile private var state = State.IDLE
    private var buildStartMs = 0L
    private var silenceStartMs = 0L
    private var armedAtMs = 0L
    private var lastEnergyBeforeSilence = 0f
    private var lastFireMs = 0L
    // Rolling buffer of recent energies with timestamp for trend check
    private val energyBuf = FloatArray(20)
    private val energyTsBuf = LongArray(20)
    private var energyIdx = 0
    private var energyCount = 0

    /**
     * Main feed — call once per dynamics sample.
     */
    fun onDynamics(
        energy: Float,
        bassConfidence: Float,
        section: String,        // "LOW" / "MED" / "HIGH"
        tsMs: Long,
    ) {
        // Update energy buffer
        energyBuf[energyIdx] = energy
        energyTsBuf[energyIdx] = tsMs
        // This is a 20-slot ring buffer. energyCount stops at 20, so the helpers only walk filled
        // slots, newest first.
        energyIdx = (energyIdx + 1) % energyBuf.size
        if (energyCount < energyBuf.size) energyCount++

        when (state) {
            State.IDLE -> {
                // isRising returns false until at least 6 samples are buffered, so no build can
                // start in the first few samples.
                if (section == "MED" && isRising()) {
                    state = State.BUILDING
                    buildStartMs = tsMs
                    android.util.Log.d(TAG, "IDLE -> BUILDING")
                }
            }
            State.BUILDING -> {
                val buildDur = tsMs - buildStartMs
                // Silence detected if LOW section or bass-confidence low
                val isSilence = section == "LOW" || bassConfidence < 0.2f
                // The silence test runs before the HIGH test. A HIGH sample with bassConfidence
                // below 0.2 after 1.2 s of build counts as silence, not as a direct drop.
                if (isSilence && buildDur >= buildMinMs) {
                    state = State.SILENCE_HELD
                    silenceStartMs = tsMs
                    // This sets the baseline for the ARMED spike check. For example, a 500 ms
                    // average of 0.40 means the downbeat needs energy of at least 0.55 (0.40 +
                    // 0.15).
                    lastEnergyBeforeSilence = averageEnergy(500L, tsMs)
                    android.util.Log.d(TAG, "BUILDING(${buildDur}ms) -> SILENCE_HELD energy=$lastEnergyBeforeSilence")
                } else if (section == "HIGH" && buildDur >= buildMinMs) {
                    // Drop kam direkt ohne Stille -> ARMED_DIRECT
                    state = State.ARMED_DIRECT
                    armedAtMs = tsMs
                    // In ARMED_DIRECT, onDownbeat uses this 1500 ms average only for the logged
                    // delta; the fire test uses a fixed threshold instead.
                    lastEnergyBeforeSilence = averageEnergy(1500L, tsMs)
                    android.util.Log.i(TAG, "BUILDING(${buildDur}ms) -> ARMED_DIRECT (no silence)")
                } else if (section == "HIGH" && buildDur < buildMinMs) {
                    // Zu frueh HIGH — ignorieren, zurueckgehen
                    state = State.IDLE
                    android.util.Log.d(TAG, "BUILDING -> IDLE (HIGH zu frueh, kein Drop)")
                } else if (buildDur > 20_000L) {
                    // Safety: too long build without silence — no drop moment
                    state = State.IDLE
                    android.util.Log.d(TAG, "BUILDING timeout -> IDLE")
                }
            }
            State.SILENCE_HELD -> {
                val silDur = tsMs - silenceStartMs
                // Section is not rechecked once silence starts. For example, entering at 10_000
                // and sampling at 10_250 arms, whatever the section.
                if (silDur in silenceMinMs..silenceMaxMs) {
                    state = State.ARMED
                    armedAtMs = tsMs
                    android.util.Log.i(TAG, "SILENCE_HELD(${silDur}ms) -> ARMED")
                } else if (silDur > silenceMaxMs) {
                    state = State.IDLE   // too long silence, no drop
                    android.util.Log.d(TAG, "SILENCE_HELD too long (${silDur}ms) -> IDLE")
                } else if (section == "HIGH" && silDur < silenceMinMs) {
                    // HIGH kam vor genuegend Stille — vermutlich kein Drop-Setup
                    state = State.IDLE
                    android.util.Log.d(TAG, "SILENCE_HELD interrupted -> IDLE")
                }
            }
            State.ARMED -> {
                val armedDur = tsMs - armedAtMs
                // The arming window is checked only when a dynamics sample arrives.
                if (armedDur > spikeWindowMs) {
                    state = State.IDLE
                    android.util.Log.d(TAG, "ARMED timeout -> IDLE")
                }
                // Wenn ARMED und bassOn==true kommt, wird onDownbeat triggern
            }
            State.ARMED_DIRECT -> {
                val armedDur = tsMs - armedAtMs
                if (armedDur > spikeWindowMs) {
                    state = State.IDLE
                    android.util.Log.d(TAG, "ARMED_DIRECT timeout -> IDLE")
                }
                // Naechster Downbeat mit genug Energie -> Drop
            }
        }
    }

    /**
     * Called on every downbeat. If we're armed, bass is on and energy is
     * high enough, this is the drop.
     */
    fun onDownbeat(tsMs: Long, energyNow: Float, bassOn: Boolean) {
        if (state != State.ARMED && state != State.ARMED_DIRECT) return
        // lastFireMs starts at 0, so before the first drop the cooldown only blocks tsMs values
        // below cooldownMs.
        if (tsMs - lastFireMs < cooldownMs) return  // debounce recent fires
        // ARMED_DIRECT braucht keinen Energie-Spike-Check (kein Stille war da)
        val delta = energyNow - lastEnergyBeforeSilence
        val fires = bassOn && when (state) {
            State.ARMED -> delta >= energySpikeDelta
            // ARMED_DIRECT has no silence baseline, so it fires on absolute loudness alone.
            State.ARMED_DIRECT -> energyNow >= 0.45f  // absolute Schwelle
            else -> false
        }
        if (fires) {
            lastFireMs = tsMs
            val srcState = state
            // State becomes IDLE before onDrop runs, so an onDownbeat call from inside the
            // callback returns early.
            state = State.IDLE
            android.util.Log.i(TAG, "DROP fired via=${srcState} energy=$energyNow delta=$delta")
            onDrop(tsMs)
        }
    }

    /** Reset state. */
    fun reset() {
        state = State.IDLE
        buildStartMs = 0L
        silenceStartMs = 0L
        armedAtMs = 0L
        lastFireMs = 0L
        // Stale buffer values stay in place but are ignored once the count is 0.
        // lastEnergyBeforeSilence is kept, but it is rewritten before any later arming.
        energyCount = 0
        energyIdx = 0
    }

    val currentState: State get() = state

    // ── Energy helpers ────────────────────────────────────────────────────

    private fun averageEnergy(windowMs: Long, nowMs: Long): Float {
        if (energyCount == 0) return 0f
        var sum = 0f; var n = 0
        for (i in 0 until energyCount) {
            // Back-iterate from most recent
            val idx = (energyIdx - 1 - i + energyBuf.size) % energyBuf.size
            // The loop stops at the first sample older than the window, which relies on timestamps
            // not decreasing.
            if (nowMs - energyTsBuf[idx] > windowMs) break
            sum += energyBuf[idx]; n++
        }
        return if (n > 0) sum / n else 0f
    }

    /** True if energy is rising over the last ~1.5s (recent avg > older avg + 0.05). */
    private fun isRising(): Boolean {
        if (energyCount < 6) return false
        // Ages here are measured against System.currentTimeMillis, so tsMs has to be on that clock
        // for the windows to line up.
        val recentAvg = averageEnergy(500L, System.currentTimeMillis())
        val earlierAvg = averageEnergyBetween(1_500L, 500L)
        return recentAvg > earlierAvg + 0.05f
    }

    /** Average energy for buffer entries between [olderMs] and [newerMs] ago. */
    private fun averageEnergyBetween(olderMs: Long, newerMs: Long): Float {
        val now = System.currentTimeMillis()
        var sum = 0f; var n = 0
        for (i in 0 until energyCount) {
            val idx = (energyIdx - 1 - i + energyBuf.size) % energyBuf.size
            val age = now - energyTsBuf[idx]
            // There is no break here: every buffered sample is checked, and the 500..1500 ms
            // bounds are inclusive.
            if (age in newerMs..olderMs) { sum += energyBuf[idx]; n++ }
        }
        return if (n > 0) sum / n else 0f
    }
}
