package ca.evratec.wlednativeandroid.suit.audio

import android.util.Log
import ca.evratec.wlednativeandroid.suit.review.EffectReviewStore

class AutoPatternDirector(
    private val upgradeCooldownMs: Long = 1500L,    // quick UP to stay sync'd with drops
    private val downgradeCooldownMs: Long = 1500L,  // quick DOWN too
    private val patternCooldownMs: Long = 2000L,    // quick pattern variety
    private val sectionWindowSize: Int = 4          // number of section snapshots in the rolling window
) {
    /**
     * Multiplies the section cooldowns in maybeDecide. It does not apply to the no-cooldown
     * beat-genre upgrade.
     */
    @Volatile var speedFactor: Float = 1.0f  // cooldown multiplier: 0.5 = 2x faster, 2.0 = 2x slower

    // Ceiling on the highest pattern id we're willing to push to the strip.
    // When the rotation pools include ids >= this, they're clipped.
    @Volatile var maxPatternId: Int = 200

    // Curated pools per section + genre:
    //   HIGH → poolBEAT   MED → poolSLOWBEAT   LOW → poolSTBY
    // Genres missing from a pool fall back to its "electronic" entry.

    // HIGH-section (dance/beat) pattern pool.
    private val poolBEAT: Map<String, IntArray> = mapOf(
        "techno" to intArrayOf(1, 12, 13, 16, 54, 56, 58, 60, 62, 64, 8, 18, 51, 55, 61, 85, 88, 90, 92, 94, 96, 97, 99),
        "house"  to intArrayOf(3, 10, 13, 16, 52, 54, 57, 58, 63, 64, 15, 51, 62, 86, 90, 91, 93, 97, 98),
        "hiphop" to intArrayOf(5, 12, 13, 15, 55, 56, 60, 61, 62, 18, 7, 53, 85, 88, 91, 94, 96),
        "rock"   to intArrayOf(1, 8, 14, 18, 60, 61, 55, 54, 6, 63, 85, 88, 94, 95, 96),
        "cinematic" to intArrayOf(10, 13, 15, 19, 3, 11, 51, 58, 64, 54, 72, 87, 89, 93, 97, 105),
        "electronic" to intArrayOf(
            1, 2, 3, 8, 10, 12, 13, 15, 16, 18, 51, 52, 53, 54, 56, 58, 60, 62, 63, 64, 85, 87, 89, 90, 92, 94, 96, 97, 99,
        ),
        "silence" to intArrayOf(2, 3, 10, 13, 15, 18, 51, 58, 64, 87, 90, 92, 97),
    )

    // MED-section (verse/melodic) pattern pool.
    private val poolSLOWBEAT: Map<String, IntArray> = mapOf(
        "techno"    to intArrayOf(22, 23, 24, 27, 29, 31, 34, 25, 65, 66, 68, 71, 73, 100, 103, 104, 107, 108),
        "house"     to intArrayOf(20, 22, 27, 29, 31, 34, 32, 66, 68, 71, 72, 101, 102, 103, 105, 107),
        "hiphop"    to intArrayOf(22, 26, 27, 30, 33, 31, 66, 67, 74, 100, 101, 104, 108),
        "rock"      to intArrayOf(24, 25, 28, 33, 20, 70, 74, 104, 108, 109),
        "cinematic" to intArrayOf(23, 29, 32, 33, 34, 25, 65, 71, 73, 69, 105, 106, 107),
        "jazz"      to intArrayOf(23, 24, 27, 33, 30, 66, 67, 69, 101, 105, 106),
        "electronic" to intArrayOf(22, 23, 24, 25, 27, 29, 31, 33, 34, 65, 66, 68, 69, 71, 73, 100, 101, 103, 105, 106, 107, 108, 109),
        "silence"   to intArrayOf(22, 23, 24, 29, 33, 34, 65, 66, 69, 105, 106),
    )

    // LOW-section (intro/outro/standby) pattern pool.
    private val poolSTBY: Map<String, IntArray> = mapOf(
        "ambient"   to intArrayOf(35, 37, 38, 41, 42, 44, 45, 75, 77, 79, 80, 84, 110, 111, 112, 113, 116),
        "jazz"      to intArrayOf(37, 38, 42, 45, 76, 78, 80, 111, 116, 117),
        "cinematic" to intArrayOf(35, 37, 42, 44, 45, 77, 79, 80, 84, 110, 111, 112, 113, 118),
        "silence"   to intArrayOf(35, 40, 41, 44, 45, 37, 75, 76, 79, 110, 111, 115, 119),
        "electronic" to intArrayOf(35, 37, 38, 41, 42, 44, 75, 77, 78, 80, 84, 110, 112, 113, 114, 116, 117, 118),
        "techno"    to intArrayOf(35, 37, 38, 42, 44, 75, 77, 80, 84, 112, 114, 116, 118),
        "house"     to intArrayOf(35, 42, 44, 45, 76, 77, 80, 110, 112, 116),
    )

    // === Cooldowns / state ===
    private var lastSectionChangeMs = 0L
    private var lastPatternChangeMs = 0L
    private val history = ArrayDeque<Snapshot>()

    // Manual override hold — silences auto-cycling for N ms after a forced pattern, so a
    // user override doesn't get clobbered by the rotation firing again.
    private var manualHoldUntilMs: Long = 0L

    // Rotation cycle indexes — each pool gets its own cycle so switching sections doesn't
    // restart from index 0. Indexed by section:
    //   HIGH = BEAT pool;  MED = SLOWBEAT pool;  LOW = STBY pool.
    private var highRotIdx = 0
    private var medRotIdx = 0
    private var lowRotIdx = 0

    // Current state
    @Volatile var currentSection: String = "MED"
        private set
    private var currentPattern: Int = 0
    private var currentGenre: String = "electronic"

    // === Public API ===

    /** Update classifier label scores (used for the genre on the next onDynamics()) and
     *  re-run the section decision. */
    fun onLabels(labels: List<MusicClassifier.Label>): Int? {
        // The labels are only stored here. The window and currentGenre change only in onDynamics,
        // so this call re-runs the vote on the existing snapshots.
        lastLabelsForGenre = labels
        return maybeDecide()
    }
    private var lastLabelsForGenre: List<MusicClassifier.Label> = emptyList()

    /** Update the section classification. Hold timing rules apply. */
    fun onDynamics(section: String, bassConfidence: Float): Int? {
        val genre = topGenre(lastLabelsForGenre)
        history.addLast(Snapshot(section, genre))
        // Keeps only the newest sectionWindowSize snapshots. With the default of 4, the vote
        // covers the last four onDynamics calls.
        if (history.size > sectionWindowSize) history.removeFirst()
        currentGenre = genre
        return maybeDecide()
    }

    fun reset() {
        // The manual hold, the rotation indexes and the genre are not reset, so a hold set by
        // forceState stays in force after reset().
        history.clear()
        lastSectionChangeMs = 0; lastPatternChangeMs = 0
        currentSection = "MED"; currentPattern = 0
    }

    private val manualHoldMs = 30_000L  // 30s silence after a manual pattern

    fun forceState(section: String, patternId: Int) {
        currentSection = section; currentPattern = patternId
        // Leave the internal rotation cycles at whatever position they were — they'll
        // advance to the next patterns after the hold expires, so we don't restart
        // every cycle from index 0.
        val now = System.currentTimeMillis()
        lastSectionChangeMs = now; lastPatternChangeMs = now
        // The 30 s hold is longer than the default cooldowns. Unless speedFactor stretches them
        // past 30 s, the hold alone decides when auto-cycling resumes.
        manualHoldUntilMs = now + manualHoldMs
        Log.i(TAG, "forceState section=$section pat=$patternId hold=${manualHoldMs}ms")
    }

    /** Advances the rotation within the current section's pool, regardless of section-change
     *  cooldowns. Returns the new pattern, or null during a manual hold or if it didn't change. */
    fun pickNextInSection(): Int? {
        // Returns null without advancing any rotation index while the hold lasts.
        if (System.currentTimeMillis() < manualHoldUntilMs) return null
        val next = pickPattern(currentSection, currentGenre)
        // With a one-element pool, or when the pick equals the current pattern, this returns null
        // and leaves lastPatternChangeMs untouched.
        return if (next != currentPattern) {
            currentPattern = next
            lastPatternChangeMs = System.currentTimeMillis()
            Log.i(TAG, "16-beat rotate in $currentSection -> pat=$next (genre=$currentGenre)")
            next
        } else null
    }

    private data class Snapshot(val section: String, val genre: String)

    /** Section transition by majority vote over the rolling window. For beat-favored genres
     *  (techno/house/hiphop) a single HIGH snapshot switches to HIGH without cooldown, while
     *  downgrades from HIGH wait twice as long. Returns the new pattern on a section change. */
    private fun maybeDecide(): Int? {
        if (history.isEmpty()) return null
        val now = System.currentTimeMillis()
        // Respect the post-manual hold; auto-cycle stays paused during it.
        if (now < manualHoldUntilMs) return null

        /**
         * The genre comes from the last onDynamics call. Labels passed to onLabels only affect it
         * once onDynamics runs again.
         */
        val isBEATGenre = currentGenre in BEAT_FAVORED_GENRES

        // Section majority — for BEAT-genre, even one HIGH window flips at full speed.
        val counts = history.groupingBy { it.section }.eachCount()
        /**
         * For beat-favoured genres, one HIGH snapshot anywhere in the window wins outright.
         * Otherwise maxByOrNull keeps the first of tied counts, and the counts follow window
         * order, so a tie goes to the section seen earliest.
         */
        val majority = if (isBEATGenre && (counts["HIGH"] ?: 0) >= 1) "HIGH"
                       else counts.entries.maxByOrNull { it.value }?.key ?: return null
        if (majority == currentSection) return null

        // Cooldown: BEAT genres skip it for upgrades to HIGH, but downgrades from HIGH
        // get DOUBLED cooldown. Everything else uses the base cooldowns.
        val sinceSection = now - lastSectionChangeMs
        val isDowngrade = currentSection == "HIGH" && majority != "HIGH"
        val rawBase = if (isDowngrade) downgradeCooldownMs else upgradeCooldownMs
        /**
         * Example with 1500 ms bases: a beat-genre downgrade from HIGH at speedFactor 1.0 waits
         * 3000 ms. A non-beat change at speedFactor 0.5 waits 750 ms.
         */
        val effectiveSectionCd = when {
            // BEAT genres + upgrade to HIGH: no cooldown.
            isBEATGenre && majority == "HIGH" -> 0L
            // BEAT genres + downgrade from HIGH: 2× longer.
            isBEATGenre && currentSection == "HIGH" -> (rawBase * 2f * speedFactor).toLong()
            else -> (rawBase * speedFactor).toLong()
        }
        /**
         * lastSectionChangeMs starts at 0, so the first change after construction or reset() is
         * never held.
         */
        if (sinceSection < effectiveSectionCd) {
            Log.d(TAG, "hold section $currentSection->$majority (cd ${effectiveSectionCd - sinceSection}ms)")
            return null
        }

        // Section change: jump straight to a pattern from the new section's pool.
        val newPattern = pickPattern(majority, currentGenre)
        Log.i(TAG, "SECTION $currentSection -> $majority genre=$currentGenre -> pat=$newPattern")
        currentSection = majority
        lastSectionChangeMs = now; lastPatternChangeMs = now; currentPattern = newPattern
        return newPattern
    }

    /** What's the dominant audio identity in the latest classifier labels?  Maps to
     *  a pool key (techno/house/hiphop/rock/cinematic/.../silence) so pickPattern can
     *  draw from a genre-appropriate pool instead of one generic catch-all. */
    private fun topGenre(labels: List<MusicClassifier.Label>): String {
        val scores = mutableMapOf<String, Float>()
        var musicFam = 0f
        var silence = 0f
        for (l in labels) {
            val n = l.name.lowercase()
            val s = l.score
            // The first matching branch wins, so a label that fits several keywords counts only
            // toward the earliest genre listed. The half-weight "beat" branch and the music and
            // silence tallies only see labels that no genre branch claimed.
            when {
                n.contains("techno") || n.contains("drum and bass") || n.contains("dubstep") ||
                n.contains("electronic dance") || n.contains("drum machine") -> scores.merge("techno", s) { a, b -> a + b }
                n.contains("house music") || n.contains("trance") || n.contains("electronic music") -> scores.merge("house", s) { a, b -> a + b }
                n.contains("hip hop") || n.contains("rap") -> scores.merge("hiphop", s) { a, b -> a + b }
                n.contains("rock") || n.contains("metal") || n.contains("guitar") ||
                n.contains("punk") || n.contains("heavy metal") -> scores.merge("rock", s) { a, b -> a + b }
                n.contains("classical") || n.contains("orchestra") || n.contains("cinematic") ||
                n.contains("symphony") || n.contains("piano") -> scores.merge("cinematic", s) { a, b -> a + b }
                n.contains("jazz") || n.contains("blues") || n.contains("lounge") ||
                n.contains("saxophone") -> scores.merge("jazz", s) { a, b -> a + b }
                n.contains("ambient") || n.contains("new age") || n.contains("drone") -> scores.merge("ambient", s) { a, b -> a + b }
                // Half weight for "bass drum/kick/beat" labels as a techno signal.
                n.contains("bass drum") || n.contains("kick drum") || n.contains("beat") -> scores.merge("techno", s * 0.5f) { a, b -> a + b }
                n == "music" || n.contains("musical instrument") -> musicFam += s
                n.contains("silence") -> silence += s
            }
        }
        // Below the confidence threshold → fall back to the silence pool if real silence,
        // else electronic (general catch-all).
        val top = scores.maxByOrNull { it.value }
        return when {
            // Scores are summed per genre. Example: "Techno" at 0.1 plus "Bass drum" at 0.2 gives
            // techno 0.1 + 0.1 = 0.2, which clears 0.15.
            top != null && top.value > 0.15f -> top.key
            // Silence wins only when no genre clears the threshold, silence sums above 0.6, and
            // generic music stays under 0.2.
            silence > 0.6f && musicFam < 0.2f -> "silence"
            else -> "electronic"
        }
    }

    /** Pick the next PATTERN within the current section + genre. */
    private fun pickPattern(section: String, genre: String): Int {
        // Select from the right pool tier (BEAT / SLOWBEAT / STBY)
        val rawPool = if (section == "HIGH") (poolBEAT[genre] ?: poolBEAT["electronic"]!!)
                   else if (section == "MED") (poolSLOWBEAT[genre] ?: poolSLOWBEAT["electronic"]!!)
                   else (poolSTBY[genre] ?: poolSTBY["electronic"]!!)
        // Drop ids at or above the ceiling, AND anything EffectReviewStore reports as
        // inactive. If the filters empty the pool, fall back to ceiling-only. If that's
        // also empty, keep the current pattern.
        val filtered = rawPool.filter { it < maxPatternId && EffectReviewStore.isActive(it) }.toIntArray()
        // Every pool has an "electronic" key, so the !! lookups above never throw. With the
        // default ceiling of 200, no pool id is clipped.
        val pool = if (filtered.isNotEmpty()) filtered else rawPool.filter { it < maxPatternId }.toIntArray()
        // Returning currentPattern makes callers that compare against it treat this as "no
        // change".
        if (pool.isEmpty()) return currentPattern
        // The index is advanced before it is read, so the first pick from a fresh cycle is
        // pool[1], not pool[0]. Taking it modulo the current size keeps it in range even when
        // filtering has shrunk the pool since the last call.
        return when (section) {
            "HIGH" -> { highRotIdx = (highRotIdx + 1) % pool.size; pool[highRotIdx] }
            "MED"  -> { medRotIdx  = (medRotIdx  + 1) % pool.size; pool[medRotIdx]  }
            else   -> { lowRotIdx  = (lowRotIdx  + 1) % pool.size; pool[lowRotIdx]  }
        }
    }

    /** For manual controls — returns the next genre-correct pick for the section from its
     *  rotation, or null if it equals the current pattern. Does not change the current state. */
    fun pickForSection(section: String): Int? {
        // This still advances the section's rotation index inside pickPattern, so repeated calls
        // step through the pool even though currentSection and currentPattern stay unchanged.
        val next = pickPattern(section, currentGenre)
        return if (next != currentPattern) next else null
    }

    companion object {
        private const val TAG = "AutoDirector"

        // Genres where a single HIGH snapshot is enough to switch to the HIGH section.
        private val BEAT_FAVORED_GENRES = setOf("techno", "house", "hiphop")
    }
}
