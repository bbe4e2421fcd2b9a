/*
 * Tests SuitAutoWatchdog against two stub WLED controllers and one stored address where nothing
 * listens. The watchdog reads the stored devices and publishes the addresses it can reach. It
 * pushes an idle look to controllers it newly finds, but only while no manual stream is marked
 * running. Checks poll because the watchdog works on its own threads.
 */
package ca.evratec.wlednativeandroid.suit

import ca.evratec.wlednativeandroid.model.Device
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.LightController

@RunWith(RobolectricTestRunner::class)
@Config(application = SuitTestApp::class)
class SuitAutoWatchdogTest {

    private val app = RuntimeEnvironment.getApplication() as SuitTestApp
    private val a = LightController("Buddy A", "a0b1c2000011", ledCount = 30).start()
    private val b = LightController("Buddy B", "a0b1c2000012", ledCount = 30).start()
    /**
     * Nothing listens on port 1 of loopback, so this device must never show up as reachable.
     */
    private val silent = "127.0.0.1:1"

    /**
     * The watchdog and its manual flag live in a singleton that outlives the test, so both are
     * reset here along with the stub servers.
     */
    @After fun tearDown() {
        SuitAutoWatchdog.stop()
        SuitAutoWatchdog.markManualRunning(false)
        a.close(); b.close()
    }

    private fun store(vararg devices: Device) = runBlocking { devices.forEach { app.repo.insert(it) } }

    /**
     * Polls every 20 ms for up to 5 s; fail throws out of the loop with the description.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun awaitReachable(expected: Set<String>) =
        waitFor("reachable $expected") { SuitAutoWatchdog.reachableAddresses.value == expected }

    @Test
    fun marksStoredControllersReachableAndWakesNewcomersOnlyWhileNothingStreams() {
        // One live controller and one silent address; only the live one may appear in the
        // reachable set.
        store(Device(a.mac, a.address), Device("a0b1c2000013", silent))
        SuitAutoWatchdog.markManualRunning(true)
        SuitAutoWatchdog.start(app)
        awaitReachable(setOf(a.address))
        // Gives the watchdog 300 ms to act; a's brightness must still read 128, so nothing was
        // pushed while a manual stream was marked running.
        Thread.sleep(300)
        assertEquals(128, a.state.getInt("bri"))

        // Restarts with b added and the manual flag cleared, so b is the only newcomer.
        SuitAutoWatchdog.stop()
        store(Device(b.mac, b.address))
        SuitAutoWatchdog.markManualRunning(false)
        SuitAutoWatchdog.start(app)
        awaitReachable(setOf(a.address, b.address))
        // b is woken to brightness 160 with effect 9 on its first segment.
        waitFor("idle state") { b.state.getInt("bri") == 160 }
        assertEquals(9, b.state.getJSONArray("seg").getJSONObject(0).getInt("fx"))
        // a keeps 128, so a controller already reachable before the restart is not woken again.
        assertEquals(128, a.state.getInt("bri"))
    }
}
