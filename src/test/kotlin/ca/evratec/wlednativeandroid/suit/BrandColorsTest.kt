/*
 * Checks that BrandColors keeps its three hue slots across a restart. setSlot persists each slot,
 * and init reloads the slots from preferences. rerollRandomSlots redraws only the null slots, and
 * activeHues keeps reporting the fixed ones unchanged. The private _slots flow is reached by
 * reflection so the test can fake a restart and reset the state afterwards.
 */
package ca.evratec.wlednativeandroid.suit

import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrandColorsTest {

    /**
     * Reads the static field with get(null); if the field is renamed or changes type, construction
     * of the test fails before any test runs.
     */
    @Suppress("UNCHECKED_CAST")
    private val slots = BrandColors::class.java.getDeclaredField("_slots").apply { isAccessible = true }.get(null)
        as MutableStateFlow<List<Int?>>

    /**
     * Sets every slot back to random and rolls fresh hues, so later tests in the same JVM start
     * from the default state.
     */
    @After fun allRandomAgain() {
        slots.value = listOf(null, null, null)
        BrandColors.rerollRandomSlots()
    }

    @Test
    fun slotsSurviveARestartFixedStayAndRandomReroll() {
        val app = RuntimeEnvironment.getApplication()
        BrandColors.setSlot(app, 0, 0)
        BrandColors.setSlot(app, 1, null)
        // 300 is outside the hue range; the assertion below expects it back from init as 255, so
        // out-of-range hues are clamped before they are used.
        BrandColors.setSlot(app, 2, 300)

        slots.value = listOf(99, 99, 99)  // a restart: only the prefs hold the slots now
        BrandColors.init(app)
        assertEquals(listOf(0, null, 255), BrandColors.slots.value)

        // Twenty rerolls must give more than one distinct hue in slot 1, which rules out a reroll
        // that keeps returning one value.
        val rolled = HashSet<Int>()
        repeat(20) {
            BrandColors.rerollRandomSlots()
            val h = BrandColors.activeHues()
            assertEquals(0, h[0]); assertEquals(255, h[2])
            assertTrue(h[1] in 0..255)
            rolled += h[1]
        }
        assertTrue(rolled.size > 1)
    }
}
