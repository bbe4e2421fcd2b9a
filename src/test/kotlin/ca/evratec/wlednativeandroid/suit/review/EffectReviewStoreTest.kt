/*
 * Checks that EffectReviewStore keeps its decisions, position and active flag across a restart,
 * and that kept ids win over skipped ones in isActive. restart runs before each test: it wipes
 * memory through forget and calls init, so saved prefs load again. Calling restart inside a test
 * acts as a process restart.
 */
package ca.evratec.wlednativeandroid.suit.review

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EffectReviewStoreTest {

    /** Drops the context, then clears the in-memory state without touching the prefs. */
    @After fun forget() {
        EffectReviewStore::class.java.getDeclaredField("ctx").apply { isAccessible = true }.set(null, null)
        EffectReviewStore.reset(); EffectReviewStore.stopReview()
    }

    /** A process restart: a blank store whose init reads the prefs back. */
    @Before fun restart() {
        forget()
        EffectReviewStore.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun decisionsAndPositionSurviveARestart() {
        EffectReviewStore.startReview()
        // Trace: keep 12 and go to 1, skip 3 and go to 2, keep 40 and go to 3, then skip 40 and go
        // back to 2. Skipping 40 moves it out of keep, so keep is {12} and skip is {3, 40}.
        EffectReviewStore.keepCurrent(12); EffectReviewStore.advance()
        EffectReviewStore.skipCurrent(3); EffectReviewStore.advance()
        EffectReviewStore.keepCurrent(40); EffectReviewStore.advance()
        EffectReviewStore.skipCurrent(40)
        EffectReviewStore.back()

        restart()
        assertEquals(setOf(12), EffectReviewStore.keep.value)
        assertEquals(listOf(3, 40), EffectReviewStore.skip.value.sorted())
        assertTrue(EffectReviewStore.active.value)
        assertEquals(2, EffectReviewStore.index.value)

        // Stopping the review is saved too, so it stays inactive after the next restart.
        EffectReviewStore.stopReview()
        restart()
        assertFalse(EffectReviewStore.active.value)
    }

    @Test
    fun keptIdsWinOverSkippedOnes() {
        // With no decisions every id is active. Skipping 7 turns it off, and once any id is kept,
        // ids that are not kept, such as 8, turn off as well.
        assertTrue(EffectReviewStore.isActive(7))
        EffectReviewStore.skipCurrent(7)
        assertFalse(EffectReviewStore.isActive(7))
        assertTrue(EffectReviewStore.isActive(8))
        EffectReviewStore.keepCurrent(9)
        assertTrue(EffectReviewStore.isActive(9))
        assertFalse(EffectReviewStore.isActive(8))
    }
}
