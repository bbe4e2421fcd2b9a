/*
 * Checks AutoPatternDirector's picks against pattern categories. Each section report should yield
 * a pattern from that section's pool. forceState should lock the section and pattern, so later
 * dynamics, labels and rotation all return null. EffectReviewStore is reset before each test
 * because its state is global.
 */
package ca.evratec.wlednativeandroid.suit.audio

import ca.evratec.wlednativeandroid.suit.patternById
import ca.evratec.wlednativeandroid.suit.review.EffectReviewStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoPatternDirectorTest {

    /** The category-to-section mapping SuitEngine.setPatternManual uses. */
    private fun sectionOf(id: Int) = when (patternById(id).category) {
        "beat" -> "HIGH"
        "slowbeat" -> "MED"
        else -> "LOW"
    }

    /**
     * A section window of one, so each single section report counts.
     */
    private fun director() = AutoPatternDirector(0L, 0L, 0L, sectionWindowSize = 1)

    @Before
    fun clearReview() = EffectReviewStore.reset()

    @Test
    fun picksFromThePoolOfTheGivenSection() {
        val d = director()
        for (section in listOf("LOW", "HIGH", "MED", "LOW", "HIGH")) {
            val pick = d.onDynamics(section, 0.5f)!!
            assertEquals(section, d.currentSection)
            assertEquals(section, sectionOf(pick))
        }
        // pickNextInSection stays in the current section, HIGH.
        assertEquals("HIGH", sectionOf(d.pickNextInSection()!!))
        // pickForSection returns a MED pattern without changing currentSection.
        assertEquals("MED", sectionOf(d.pickForSection("MED")!!))
        assertEquals("HIGH", d.currentSection)
    }

    @Test
    fun forcedPickHoldsAgainstSectionChangesAndRotation() {
        val d = director()
        // Forces section LOW with pattern 40.
        d.forceState("LOW", 40)
        // The genre label must not override the forced pick either.
        d.onLabels(listOf(MusicClassifier.Label("Techno", 0.9f)))

        // Null means no new pattern, and the section stays LOW.
        assertNull(d.onDynamics("HIGH", 0.9f))
        assertNull(d.pickNextInSection())
        assertEquals("LOW", d.currentSection)
    }
}
