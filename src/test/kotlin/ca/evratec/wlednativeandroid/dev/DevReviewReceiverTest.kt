/*
 * Sends review broadcasts to the app's own package and, after each one, polls until
 * EffectReviewStore and SuitEngine reach the expected state. until idles the main looper and
 * sleeps 20 ms each round, and fails after 15 s. In the order START, KEEP, SKIP, STOP: KEEP
 * records pattern 0 and moves the engine to pattern 1, and SKIP records pattern 1 and sets index
 * to 2. After STOP, pattern 0 still counts as active through isActive.
 */
package ca.evratec.wlednativeandroid.dev

import android.content.Intent
import android.os.Looper
import ca.evratec.wlednativeandroid.suit.PATTERNS
import ca.evratec.wlednativeandroid.suit.SuitEngine
import ca.evratec.wlednativeandroid.suit.review.EffectReviewStore
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevReviewReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun broadcastsDriveTheStoreAndTheEnginesPattern() {
        // setPackage limits delivery to this app's receivers. The action is
        // "shop.ravewear.REVIEW_" followed by the suffix passed in.
        fun send(action: String) = app.sendBroadcast(Intent("shop.ravewear.REVIEW_$action").setPackage(app.packageName))
        send("START")
        until("review start") { EffectReviewStore.active.value && SuitEngine.currentPatternId == PATTERNS[0].id }
        send("KEEP")
        until("keep") { EffectReviewStore.keep.value == setOf(PATTERNS[0].id) }
        until("next pattern") { SuitEngine.currentPatternId == PATTERNS[1].id }
        send("SKIP")
        until("skip") { EffectReviewStore.skip.value == setOf(PATTERNS[1].id) && EffectReviewStore.index.value == 2 }
        send("STOP")
        until("stop") { !EffectReviewStore.active.value }
        assertTrue(EffectReviewStore.isActive(PATTERNS[0].id))
    }
}
