/*
 * Runs the heuristic DropDetector and LearnedDropScorer side by side on the same synthetic
 * dynamics stream. There is one sample per 100 ms, with a downbeat whenever the timestamp lands on
 * the 500 ms grid set by the rig's start time. A build, silence and then a loud hit must give
 * exactly one drop at the hit in each detector, and steady input must give none. The armed
 * heuristic must reject a downbeat that lacks energy or bass, or one that comes too late.
 */
package ca.evratec.wlednativeandroid.suit.audio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DropDetectorTest {

    /** Feeds both detectors the way SuitEngine does, on 100 ms steps of the wall clock. */
    private class Rig {
        val heuristic = DropDetector()
        val learned = LearnedDropScorer()
        val heuristicDrops = ArrayList<Long>()
        val learnedDrops = ArrayList<Long>()
        val base = System.currentTimeMillis()
        /**
         * Starts 1.5 s before the wall-clock now.
         */
        var ts = base - 1_500L
        private var energyCache = 0f
        private var bassCache = 0f

        init {
            heuristic.onDrop = { heuristicDrops += it }
            learned.onDrop = { t, _ -> learnedDrops += t }
        }

        fun dynamics(energy: Float, bassLevel: Float, bassConf: Float, section: String) {
            ts += 100
            // Cached for downbeat, which passes the latest energy and whether bass confidence
            // exceeds 0.15.
            energyCache = energy; bassCache = bassConf
            heuristic.onDynamics(energy, bassConf, section, ts)
            // The two remaining inputs are held at 0.3 and 0.2.
            learned.onSample(ts, energy, bassLevel, 0.3f, 0.2f, bassConf, section)
        }

        fun downbeat() {
            heuristic.onDownbeat(ts, energyCache, bassCache > 0.15f)
            learned.onDownbeat(ts)
        }

        fun samples(n: Int, energy: (Int) -> Float, bassLevel: Float, bassConf: Float, section: String) {
            for (i in 0 until n) {
                dynamics(energy(i), bassLevel, bassConf, section)
                // ts moves in 100 ms steps, so every fifth sample lands on the grid.
                if (ts % 500 == base % 500) downbeat()
            }
        }

        /** A quiet verse ending just before the wall clock's now (DropDetector.isRising reads it), a 3 s MED build, 0.5 s of silence. */
        fun buildAndSilence() {
            // Nine verse samples run ts from base − 1400 to base − 600.
            samples(9, { 0.2f }, 0.2f, 0.5f, "MED")
            // Jumps ahead 500 ms, so the build runs from base to base + 2900 and its energy climbs
            // from 0.28 to 0.57.
            ts = base - 100
            samples(30, { 0.28f + it * 0.01f }, 0.3f, 0.5f, "MED")
            // Five silent samples, base + 3000 to base + 3400, with bass confidence 0.05, below
            // the 0.15 bass cut.
            samples(5, { 0.1f }, 0.02f, 0.05f, "LOW")
        }
    }

    @Test
    fun buildUpThenHitFiresOneDropInEachDetector() {
        val rig = Rig()
        rig.buildAndSilence()
        // The hit is the next sample, at base + 3500.
        rig.dynamics(0.9f, 0.9f, 0.9f, "MED")
        val hit = rig.ts
        rig.downbeat()
        rig.samples(30, { 0.9f }, 0.9f, 0.9f, "MED")

        // Exactly one drop in each detector, at the hit, even though 30 loud samples follow.
        assertEquals(listOf(hit), rig.heuristicDrops)
        assertEquals(listOf(hit), rig.learnedDrops)
    }

    @Test
    fun steadyInputFiresNoDrop() {
        val rig = Rig()
        // 7.5 s of constant input.
        rig.samples(75, { 0.6f }, 0.6f, 0.8f, "MED")

        assertEquals(emptyList<Long>(), rig.heuristicDrops)
        assertEquals(emptyList<Long>(), rig.learnedDrops)
    }

    @Test
    fun armedHeuristicNeedsBassAndEnergySpikeWithinItsWindow() {
        val weak = Rig().apply { buildAndSilence() }
        // Build plus silence leaves the heuristic ARMED.
        assertEquals(DropDetector.State.ARMED, weak.heuristic.currentState)
        // Energy 0.55 with bass, then 0.9 without bass; neither may fire.
        weak.heuristic.onDownbeat(weak.ts, 0.55f, true)
        weak.heuristic.onDownbeat(weak.ts, 0.9f, false)
        assertEquals(emptyList<Long>(), weak.heuristicDrops)

        val late = Rig().apply { buildAndSilence() }
        // Two more seconds of silence push a strong downbeat past the window.
        late.samples(20, { 0.1f }, 0.02f, 0.05f, "LOW")
        late.heuristic.onDownbeat(late.ts, 0.9f, true)
        assertEquals(emptyList<Long>(), late.heuristicDrops)
    }
}
