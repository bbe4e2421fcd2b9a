package ca.evratec.wlednativeandroid.suit

import android.content.Context
import android.util.Log

import ca.evratec.wlednativeandroid.suit.audio.AudioAnalyzer
import ca.evratec.wlednativeandroid.suit.audio.AutoPatternDirector
import ca.evratec.wlednativeandroid.suit.audio.DropDetector
import ca.evratec.wlednativeandroid.suit.audio.LearnedDropScorer
import ca.evratec.wlednativeandroid.suit.audio.MusicClassifier
import ca.evratec.wlednativeandroid.suit.motion.MotionSensor
import ca.evratec.wlednativeandroid.suit.net.DdpStreamer
import ca.evratec.wlednativeandroid.suit.net.WledDiscovery
import ca.evratec.wlednativeandroid.suit.render.FrameComposer

import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Singleton containing all engine components so they survive screen rotation
 * and live across Activity instances. Call [ensureInit] from the app's first
 * Activity.
 */
object SuitEngine {

    private const val TAG = "SuitEngine"

    /**
     * SupervisorJob keeps a failing child, such as the discovery loop, from cancelling the
     * composer and the other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var discoveryJob: Job? = null
    @Volatile private var initialized = false

    lateinit var audio: AudioAnalyzer
        private set
    // Phone motion sensor: feeds beat, activity and BPM estimates next to audio.
    lateinit var motion: MotionSensor
        private set
    lateinit var classifier: MusicClassifier
        private set
    lateinit var director: AutoPatternDirector
        private set
    lateinit var discovery: WledDiscovery
        private set
    lateinit var streamer: DdpStreamer
        private set
    lateinit var composer: FrameComposer
        private set

    // Heuristic drop detector. A detected drop hard-cuts to a HIGH pattern.
    lateinit var dropDetector: DropDetector
        private set

    // Learned drop scorer, fed with every audio sample and downbeat.
    // Its drops trigger the same reaction as the heuristic detector.
    lateinit var learnedDropScorer: LearnedDropScorer
        private set

    private val beatCounter = AtomicInteger(0)
    @Volatile var currentPatternId: Int = 35
        private set

    /**
     * Rolling history of beat timestamps over the last 10 seconds.
     */
    private val beatTimestamps: ArrayDeque<Long> = ArrayDeque()
    @Volatile private var lastBpm: Int = 120
    @Volatile private var lastBeatMsPublic: Long = 0L

    /** State exposed to the UI. */
    val currentSection: String get() = if (initialized) director.currentSection else "LOW"
    val currentBpm: Int get() = lastBpm
    val lastBeatMs: Long get() = lastBeatMsPublic
    fun isInitialized(): Boolean = initialized

    fun ensureInit(ctx: Context) {
        // Double-checked locking: the volatile flag is set last, after all components exist and
        // the composer is running. A reader that sees true therefore never touches an
        // uninitialized lateinit.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            audio = AudioAnalyzer()
            motion = MotionSensor(ctx.applicationContext)
            classifier = MusicClassifier(ctx.applicationContext)
            director = AutoPatternDirector()
            discovery = WledDiscovery()
            streamer = DdpStreamer()
            composer = FrameComposer(streamer, 30)
            dropDetector = DropDetector()
            learnedDropScorer = LearnedDropScorer()
            // Callbacks are wired before the composer starts, so no input arrives at an unstarted
            // pipeline.
            wireInputs()
            composer.setPattern(patternById(currentPatternId))
            composer.start(scope)
            initialized = true
        }
    }

    /**
     * Switches the rendered pattern and fires the UI callbacks so the HUD
     * stays consistent with the pattern's mode.
     */
    fun setPattern(id: Int) {
        currentPatternId = id
        if (initialized) {
            composer.setPattern(patternById(id))
        }
        uiOnMode(categoryToMode(patternCategory(id)))
        uiOnPatternChange(id)
    }

    /**
     * Manual pattern selection: drops any pending automatic pick and forces
     * the director's section to match the chosen pattern's category.
     */
    fun setPatternManual(id: Int) {
        // Without this, an earlier automatic pick would override the manual choice at the next
        // downbeat.
        pendingPatternId = null
        // Sync director-state to pattern's implied energy-level
        if (initialized) {
            val cat = patternCategory(id)
            val section = when (cat) {
                "beat" -> "HIGH"
                "slowbeat" -> "MED"
                else -> "LOW"
            }
            director.forceState(section, id)
        }
        setPattern(id)
    }

    /** Injects a synthetic beat, only once the engine is initialized. */
    fun injectManualBeatSafe(ts: Long, bpm: Int) {
        if (!initialized) return
        injectManualBeat(ts, bpm)
    }

    /**
     * Unknown ids fall back to "stby", which maps to LOW and mode "stby".
     */
    private fun patternCategory(id: Int): String =
        PATTERNS.firstOrNull { it.id == id }?.category ?: "stby"

    private fun categoryToMode(cat: String): String = when (cat) {
        "beat" -> "beat"
        "slowbeat" -> "slow"
        else -> "stby"
    }

    fun off() = composer.pause()
    fun on() = composer.resume()

    fun setPhotoMode(on: Boolean) {
        if (initialized) {
            composer.setPhotoMode(on)
        }
    }

    /**
     * Push a zone slice configuration based on discovered WLED nodes.
     * Nodes are ordered by IP; each node covers exactly its own ledCount
     * starting at the previous end, so global LED indices are contiguous.
     */
    fun refreshSlicesFromDiscovery() {
        // Each node starts where the previous one ends. Example: 30 and 60 LEDs give offsets 0 and
        // 30.
        val ordered = discovery.nodes.values.sortedBy { it.ip }
        var off = 0
        val slices = ArrayList<DdpStreamer.NodeSlice>(ordered.size)
        for (n in ordered) {
            slices += DdpStreamer.NodeSlice(n.ip, off, n.ledCount, false)
            off += n.ledCount
        }
        composer.setSlices(slices)
    }

    private fun wireInputs() {
        audio.onBeat = { ts, bpm, subdiv, _ ->
            handleBeat(ts, bpm, subdivDownbeat = (subdiv == 0), audioSourced = true)
        }
        audio.onLevel = { bass, mid, hi, _, _ ->
            val e = (0.5f * bass + 0.3f * mid + 0.2f * hi).coerceIn(0f, 1f)
            // Cache the band-levels for the LearnedDropScorer
            audioBassLevelCache = bass; audioMidLevelCache = mid; audioHiLevelCache = hi
            composer.updateContext { it.copy(bassLevel = bass.coerceIn(0f,1f), midLevel = mid.coerceIn(0f,1f), hiLevel = hi.coerceIn(0f,1f), energy = e) }
        }
        audio.onDynamics = { energy, bass, section, _ ->
            val audioSec = if (beatCountInLastMs(4000) == 0) "LOW" else section
            audioSectionCache = audioSec
            audioEnergyCache = energy
            audioBassCache = bass
            uiOnAudioLevel(energy, audioSec, audioSec == "LOW" && bass < 0.05f)
            composer.updateContext { it.copy(sectionBassOn = bass > 0.15f) }

            // Feed both drop detectors with every dynamics sample.
            val nowMs = System.currentTimeMillis()
            dropDetector.onDynamics(energy, bass, audioSec, nowMs)
            learnedDropScorer.onSample(nowMs, energy,
                audioBassLevelCache, audioMidLevelCache, audioHiLevelCache,
                bass, audioSec)

            // Fuse audio and motion sections before handing them to the director.
            val fusedSection = fuseSections(audioSec, motionSection)
            val pick = if (autoDirectorEnabled()) director.onDynamics(fusedSection, bass) else null
            if (pick != null) pendingPatternId = pick
        }
        // Drop reaction: hard cut to a HIGH pattern picked by the director,
        // bypassing the normal rotation via pendingPatternId.
        val fireDrop: (Long, String) -> Unit = { tsMs, source ->
            val pick = director.pickForSection("HIGH")
            if (pick != null) {
                // Swap immediately (drop = hard cut)
                director.forceState("HIGH", pick)
                // Clears any queued pick so the next downbeat does not replace the drop pattern.
                pendingPatternId = null
                if (pick != currentPatternId) {
                    currentPatternId = pick
                    // The hard-cut flag is passed only here. setPattern and applyPendingPattern
                    // use the plain call.
                    if (initialized) composer.setPattern(patternById(pick), true)
                    uiOnMode(categoryToMode(patternCategory(pick)))
                    uiOnPatternChange(pick)
                }
                Log.i(TAG, "DROP($source) -> HIGH pat=$pick (hardCut)")
            } else {
                Log.i(TAG, "DROP($source) -> HIGH (no pick)")
            }
            // The drop flash always fires, whether or not a HIGH pattern was picked.
            composer.triggerDropFlash()
            uiOnDrop(tsMs)
        }
        // Both detectors trigger the same drop reaction.
        dropDetector.onDrop = { ts -> fireDrop(ts, "heuristic") }
        learnedDropScorer.onDrop = { ts, _ -> fireDrop(ts, "learned") }
        classifier.onClassification = { labels ->
            // Music mode when music-like labels score above 0.4 in total
            val musicScore = labels.filter { l ->
                val n = l.name.lowercase()
                // Substring match, so any label containing one of these words counts. Their scores
                // are summed and the sum is compared against 0.4.
                n.contains("music") || n.contains("beat") || n.contains("drum")
                    || n.contains("techno") || n.contains("bass") || n.contains("electronic")
            }.sumOf { it.score.toDouble() }.toFloat()
            audio.musicMode = musicScore > 0.4f

            val pick = if (autoDirectorEnabled()) director.onLabels(labels) else null
            if (pick != null) pendingPatternId = pick
            uiOnLabels(labels)
        }
        motion.onMotionBeat = { ts, _ ->
            // Only pass motion beats on once the sensor has a BPM estimate.
            if (motion.currentMotionBpm > 0) {
                composer.updateContext { it.copy(lastMotionMs = ts) }
            }
        }
        // Motion-based section as second input source.
        motion.onMotionActivity = { activity, regularity ->
            val m = (activity / 3f).coerceIn(0f, 1f)
            motionLevel = m
            motionLastMs = System.currentTimeMillis()
            // Map activity to section: below 0.3 LOW; regular movement is
            // MED, or HIGH above 1.5; irregular movement stays LOW.
            motionSection = when {
                // Checked first, so low activity is LOW whatever its regularity.
                activity < 0.3f -> "LOW"
                activity > 1.5f && regularity > 0.5f -> "HIGH"
                regularity > 0.5f -> "MED"
                else -> "LOW"
            }
            // Activity below 0.15 counts as idle for the HUD.
            val isIdle = activity < 0.15f
            uiOnMotionLevel(m, motionSection, isIdle)
            // Only run the motion section through the director when audio
            // input is off and the movement is regular enough.
            if (motionInputEnabled && !audioInputEnabled && autoDirectorEnabled() && regularity > 0.5f) {
                val pick = director.onDynamics(motionSection, m)
                if (pick != null) pendingPatternId = pick
            }
        }
        // Motion BPM drives the tempo while audio is off or idle.
        motion.onMotionBpm = { bpm, _, conf ->
            uiOnMotionBpm(bpm, conf)
            val audioSilent = !(audioInputEnabled && audioSectionCache != "LOW")
            if (motionInputEnabled && audioSilent && bpm >= 60 && conf > 0.5f) {
                composer.updateContext { it.copy(bpm = bpm) }
                lastBpm = bpm
                // Only inject a synthetic beat if no beat was recorded within
                // one full motion period, to avoid duplicate beats.
                val motionIntervalMs = (60_000L / bpm)
                val now = System.currentTimeMillis()
                // With an empty history this measures from 0, so the gap is always larger than the
                // interval and a beat is injected. Example: 120 BPM gives a 500 ms interval.
                val sinceLastAudioBeat = now - (beatTimestamps.lastOrNull() ?: 0L)
                if (sinceLastAudioBeat > motionIntervalMs) {
                    handleBeat(now, bpm, subdivDownbeat = false, audioSourced = false)
                }
            }
        }
    }

    private fun handleBeat(ts: Long, bpm: Int, subdivDownbeat: Boolean, audioSourced: Boolean = false) {
        // Only the stored copy is clamped. The composer context and UI callbacks below receive the
        // raw bpm.
        lastBpm = bpm.coerceIn(60, 220)
        lastBeatMsPublic = ts
        // Beats from the audio detector while the mic is clipping are kept
        // out of the beat-timestamp history, so the section logic does not
        // over-classify during saturation. bpm and lastBeatMs still update.
        if (!(audioSourced && audio.clippingActive)) {
            // Both branches still count the beat for downbeat tracking and update lastBpm and
            // lastBeatMsPublic above.
            beatTimestamps.addLast(ts)
            // Purge entries older than 10s
            while (beatTimestamps.isNotEmpty() && ts - beatTimestamps.first() > 10_000L) {
                beatTimestamps.removeFirst()
            }
        }

        val c = beatCounter.incrementAndGet()
        val isFirstEver = (c == 1)

        // Downbeat acceptance:
        //   (a) first-ever beat: always accept (anchor-bootstrap)
        //   (b) 4+ beats since the last downbeat: forced by count
        //   (c) subdivision 0 from the detector: accept when phase-aligned
        //       (3..5 beats since the anchor) or the anchor is stale
        val beatsSinceAnchor = c - lastDownbeatBeatCounter
        // Example: the anchor is at counter 10. A plain beat at 14 is forced by count. A detector
        // downbeat at 13 is accepted as phase-aligned. At 12 it is rejected unless the anchor is
        // stale.
        val forcedByCount = beatsSinceAnchor >= 4
        val phaseAligned = beatsSinceAnchor in 3..5
        // Anchor-recovery: after 8+ beats without a real downbeat the next
        // subdiv==0 is accepted even if not phase-aligned.
        val anchorStale = beatsSinceRealDownbeat >= 8
        val acceptDownbeat = subdivDownbeat && (phaseAligned || anchorStale)
        val isDownbeat = isFirstEver || acceptDownbeat || forcedByCount

        // Track beats-since-real-downbeat for anchor-recovery decision above.
        beatsSinceRealDownbeat = if (!isFirstEver && !acceptDownbeat) {
            beatsSinceRealDownbeat + 1
        } else 0
        // Update anchor only on accepted downbeats.
        if (isDownbeat) {
            lastDownbeatBeatCounter = c
        }

        composer.updateContext {
            it.copy(
                lastBeatMs = ts,
                bpm = bpm,
                lastDownbeatMs = if (isDownbeat) ts else it.lastDownbeatMs
            )
        }
        if (isDownbeat) {
            downbeatCount++
            // Feed DropDetector + LearnedDropScorer on every accepted downbeat
            dropDetector.onDownbeat(ts, audioEnergyCache, audioBassCache > 0.15f)
            learnedDropScorer.onDownbeat(System.currentTimeMillis())
            // Rotate on every downbeat for beat patterns, else every 4th downbeat.
            val cat = patternById(currentPatternId).category
            // Example: on a non-beat pattern, rotation is requested at downbeats 4, 8, 12. An
            // already pending director pick takes precedence over rotation.
            val rotate = (cat == "beat" || downbeatCount % 4 == 0)
            if (pendingPatternId == null && rotate) {
                val pick = director.pickNextInSection()
                if (pick != null) pendingPatternId = pick
            }
            // Pending picks are applied only here and in tapDownbeat, so automatic changes land on
            // a downbeat. Drops and setPattern switch immediately.
            applyPendingPattern()
        }
        uiOnBeat(bpm)

        // Position in the 4-step bar, counted from the last accepted downbeat:
        //   subdiv = 1 on the downbeat, 2..4 elsewhere
        val stepInBar = ((c - lastDownbeatBeatCounter) and 3) + 1  // 1..4
        val subdiv = if (isDownbeat) 1 else stepInBar.coerceIn(2, 4)
        // Extended uiOnBeatDetail callback for visualizers. The old uiOnBeat
        // remains for legacy consumers (on-beat-flash etc.).
        uiOnBeatDetail(bpm, subdiv, isDownbeat)
    }

    /**
     * External entry point for synthetic beats, so visualizers see a
     * coherent tempo from outside the audio-analyzer / motion-sensor
     * pipelines. Not treated as a detector downbeat.
     */
    fun injectManualBeat(ts: Long, bpm: Int) {
        handleBeat(ts, bpm, subdivDownbeat = false, audioSourced = false)
    }

    /**
     * Tap-to-downbeat: (1) resets the phase anchor to this tap,
     * (2) pushes the tap as an immediate downbeat,
     * (3) consumes any pending pattern change at the new bar.
     */
    fun tapDownbeat() {
        if (!initialized) return
        val ts = System.currentTimeMillis()
        // The tap takes a counter slot and becomes the anchor. The next beat is therefore step 2
        // and is counted 1 beat since the anchor.
        val c = beatCounter.incrementAndGet()
        // (1) Reset phase-anchor so subsequent real beats are positioned
        // relative to this tap. beatsSinceRealDownbeat=0 also tells the
        // gate that THIS position is a real stable anchor.
        lastDownbeatBeatCounter = c
        beatsSinceRealDownbeat = 0
        // (2) Push the tap as a downbeat. The tap carries no bpm, so the
        // last known bpm is used.
        val bpm = lastBpm.coerceIn(60, 220)
        composer.updateContext {
            it.copy(lastBeatMs = ts, bpm = bpm, lastDownbeatMs = ts)
        }
        // Record the tap in the beat history
        beatTimestamps.addLast(ts)
        while (beatTimestamps.isNotEmpty() && ts - beatTimestamps.first() > 10_000L) {
            beatTimestamps.removeFirst()
        }
        downbeatCount++
        val cat = patternById(currentPatternId).category
        val rotate = cat == "beat" || downbeatCount % 4 == 0
        if (pendingPatternId == null && rotate) {
            val pick = director.pickNextInSection()
            if (pick != null) pendingPatternId = pick
        }
        applyPendingPattern()
        uiOnBeat(bpm)
        uiOnBeatDetail(bpm, 1, true)
        Log.i(TAG, "tapDownbeat: manual anchor at counter=$c")
    }

    private var downbeatCount = 0
    private var lastDownbeatBeatCounter = 0
    private var beatsSinceRealDownbeat = 0
    @Volatile private var pendingPatternId: Int? = null
    @Volatile private var audioEnergyCache = 0f
    @Volatile private var audioBassCache = 0f

    // Per-band cache for LearnedDropScorer observation-features
    @Volatile private var audioBassLevelCache = 0f
    @Volatile private var audioMidLevelCache = 0f
    @Volatile private var audioHiLevelCache = 0f

    /**
     * Count beats recorded during the last `windowMs` ms.
     */
    private fun beatCountInLastMs(windowMs: Long): Int {
        val now = System.currentTimeMillis()
        return beatTimestamps.count { now - it <= windowMs }
    }

    /**
     * Section fusion: if only one input is enabled, its section is used;
     * if neither is, LOW. With both enabled, the ranks are averaged and
     * rounded up.
     */
    private fun fuseSections(audioSec: String, motionSec: String): String {
        val aOn = audioInputEnabled
        val mOn = motionInputEnabled
        if (!aOn && !mOn) return "LOW"
        if (!aOn) return motionSec
        if (!mOn) return audioSec
        // Both enabled: average of both ranks, rounded up
        val aIndex = sectionRank(audioSec)
        val mIndex = sectionRank(motionSec)
        // Rank average rounded up. LOW(0)+HIGH(2) gives (0+2+1)/2 = 1, so MED. LOW(0)+MED(1) gives
        // 2/2 = 1, so MED. MED(1)+HIGH(2) gives 4/2 = 2, so HIGH. Any disagreement leans toward
        // the higher section.
        return rankToSection((aIndex + mIndex + 1) / 2)
    }
    private fun sectionRank(s: String) = when (s) { "HIGH" -> 2; "MED" -> 1; else -> 0 }
    private fun rankToSection(r: Int) = when (r) { 2 -> "HIGH"; 1 -> "MED"; else -> "LOW" }
    // Motion section fed by MotionSensor.onMotionActivity
    @Volatile private var motionSection: String = "LOW"
    @Volatile private var motionLevel: Float = 0f
    @Volatile private var motionLastMs: Long = 0
    @Volatile private var audioSectionCache: String = "LOW"

    /**
     * Beat-jitter analysis: looks at the last 4s of inter-beat intervals and
     * returns their standard deviation relative to the expected interval,
     * clamped to 0..1.
     */
    private fun beatJitter(): Float {
        val now = System.currentTimeMillis()
        val recent = beatTimestamps.filter { now - it <= 4_000L }
        // Fewer than 3 beats in 4 s yields the maximum of 1.
        if (recent.size < 3) return 1f  // worst case if too few beats to measure
        val intervals = recent.zipWithNext { a, b -> (b - a).toFloat() }
        val mean = intervals.average().toFloat()
        if (mean <= 0f) return 1f
        val variance = intervals.map { (it - mean) * (it - mean) }.sum() / intervals.size
        val std = sqrt(variance)
        // Example: at 120 BPM the interval is 500 ms, so a std of 50 ms gives 0.1.
        val nominalIv = 60_000f / lastBpm
        return (std / nominalIv).coerceIn(0f, 1f)
    }

    /** Consumes [pendingPatternId] if any, swapping pattern. */
    private fun applyPendingPattern() {
        val p = pendingPatternId ?: return
        pendingPatternId = null
        if (p != currentPatternId) setPattern(p)
    }

    /**
     * Network discovery. Runs in a background loop that re-detects the WLAN
     * IP every 3 seconds and restarts the /24 scan automatically when the
     * local IP changes.
     */
    fun startDiscovery(onStatus: (String) -> Unit) {
        // One loop at a time; stopEverything() ends it.
        discoveryJob?.cancel()
        discoveryJob = scope.launch {
            var currentSubnetIp: String? = null
            while (isActive) {
                val ip = WledDiscovery.findLocalIp()
                when {
                    // currentSubnetIp is kept while offline, so reconnecting with the same IP does
                    // not restart the scan.
                    ip == null -> onStatus("Kein WLAN aktiv")
                    ip != currentSubnetIp -> {
                        currentSubnetIp = ip
                        onStatus("Scanne $ip/24 ...")
                        discovery.start(scope, ip) { nodes ->
                            onStatus(
                                if (nodes.isEmpty()) "Kein WLED gefunden ($ip/24)"
                                else "${nodes.size} WLED @ $ip/24"
                            )
                            refreshSlicesFromDiscovery()
                        }
                    }
                    // same IP already scanning -> leave it, just keep loop alive
                }
                // The IP is re-checked every 3 s. A scan is restarted only when the IP differs
                // from the last one scanned.
                delay(3_000L)
            }
        }
    }

    // ========== slot-map =========================

    /**
     * Node as reported by discovery: MAC, address and LED count.
     */
    data class NodeInfo(val mac: String, val address: String, val ledCount: Int)

    /**
     * Slot of a node in the global LED index space. Kept for a grace
     * period after the node stops being reported.
     */
    private data class SlotState(
        val globalOffset: Int,
        val ledCount: Int,
        val ip: String,
        val onlineUntilMs: Long,
    )

    private val slotByMac = mutableMapOf<String, SlotState>()

    // Grace period before the slot of a vanished node is freed.
    private val SLOT_KEEP_MS = 60_000L

    /**
     * Re-maps slots from a fresh discovery snapshot such that:
     *  - Slots of kept nodes keep their offset; ledCount and address
     *    are refreshed.
     *  - New MACs get an offset at the end of the highest slot.
     *  - Missing nodes get their slot removed after the grace period.
     * Only currently reported nodes are streamed.
     */
    fun refreshSlicesFromNodes(nodes: List<NodeInfo>) {
        if (!initialized) return
        val nowMs = System.currentTimeMillis()
        // Keys are upper-cased so the same MAC in different letter case keeps one slot. Entries
        // with a blank MAC or no LEDs never get a slot.
        val discoveredByMac = nodes.filter { it.mac.isNotBlank() && it.ledCount > 0 }
            .associateBy { it.mac.uppercase() }

        // Next free offset: end of the highest existing slot
        fun freeOffset(@Suppress("UNUSED_PARAMETER") need: Int): Int {
            // The end of the highest slot, or 0 when the map is empty. Example: slots [0,100) and
            // [100,150) give 150. Offsets freed by removed slots are never reused. Each new slot
            // in pass 2 lands after the one allocated before it.
            return slotByMac.values.maxOfOrNull { it.globalOffset + it.ledCount } ?: 0
        }

        // Pass 1: update existing slots for kept MACs
        for ((mac, slot) in slotByMac.toMap()) {
            val fresh = discoveredByMac[mac]
            if (fresh != null) {
                slotByMac[mac] = slot.copy(
                    ledCount = fresh.ledCount,
                    ip = fresh.address,
                    onlineUntilMs = nowMs + SLOT_KEEP_MS,
                )
            } else if (nowMs > slot.onlineUntilMs) {
                slotByMac.remove(mac)
            }
        }
        // Pass 2: allocate new slots for brand-new MACs (appended after
        // the highest existing offset+len)
        val occupied = slotByMac.values.map { it.globalOffset until (it.globalOffset + it.ledCount) }
        for ((mac, n) in discoveredByMac) {
            if (mac in slotByMac) continue
            val off = freeOffset(n.ledCount)
            slotByMac[mac] = SlotState(off, n.ledCount, n.address, nowMs + SLOT_KEEP_MS)
        }
        // Pass 3: warn when the slot map's end grows beyond 4000 LEDs.
        val sumEnd = slotByMac.values.maxOfOrNull { it.globalOffset + it.ledCount } ?: 0
        if (sumEnd > 4000) Log.w(TAG, "slot-map grew to end=$sumEnd - consider full re-slice")

        // Sorted by offset so slices are emitted in global LED order.
        val slices = slotByMac
            .filter { it.key in discoveredByMac }  // only currently reported nodes
            .values.map { DdpStreamer.NodeSlice(it.ip, it.globalOffset, it.ledCount, false) }
            .sortedBy { it.globalOffset }
        composer.setSlices(slices)
    }

    fun stopEverything() {
        synchronized(this) {
            if (!initialized) return
            // Each stop is isolated so one throwing component does not skip the rest. initialized
            // is cleared only after all of them.
            runCatching { composer.stop() }
            runCatching { discoveryJob?.cancel() }
            runCatching { discovery.stop() }
            runCatching { streamer.close() }
            runCatching { audio.stop() }
            runCatching { motion.stop() }
            runCatching { classifier.stop() }
            initialized = false
        }
    }

    // ---- UI-callbacks (set from Activity) ----
    @Volatile var uiOnBeat: (Int) -> Unit = {}
    /**
     * Extended beat callback for visualizers that want subdivision + downbeat
     * info. Fires on the same path as [uiOnBeat]; consumers that only need BPM
     * can keep using [uiOnBeat]. Subdiv: 1 on the anchor downbeat, 2..4 on the
     * other beats of the bar (estimated from last-downbeat anchor).
     */
    @Volatile var uiOnBeatDetail: (bpm: Int, subdiv: Int, isDownbeat: Boolean) -> Unit = { _, _, _ -> }
    @Volatile var uiOnLabels: (List<MusicClassifier.Label>) -> Unit = {}
    @Volatile var uiOnAudioLevel: (energy: Float, section: String, idle: Boolean) -> Unit = { _, _, _ -> }

    @Volatile var uiOnMotionLevel: (level: Float, section: String, idle: Boolean) -> Unit = { _, _, _ -> }
    @Volatile var uiOnMotionBpm: (bpm: Int, confidence: Float) -> Unit = { _, _ -> }
    @Volatile var audioInputEnabled: Boolean = true
    @Volatile var motionInputEnabled: Boolean = false
    @Volatile var uiOnMode: (String) -> Unit = {}

    @Volatile var uiOnPatternChange: (Int) -> Unit = {}
    // Drop-event callback. Fires when DropDetector or LearnedDropScorer
    // recognizes a drop. Receives the drop timestamp.
    @Volatile var uiOnDrop: (Long) -> Unit = {}
    @Volatile var autoDirectorEnabled: () -> Boolean = { true }
}
