/*
 * Drives MotionSensor with fake linear-acceleration events from the Robolectric sensor shadow and
 * checks the beat and BPM it reports. The feed helper spaces samples 20 ms apart in real time,
 * because each event's timestamp is read from System.nanoTime, and dance builds the signal. The
 * single test runs a 120 BPM dance, then stops, restarts and sends an almost still signal. That
 * signal must give no new beats and bring the BPM back to 0.
 */
package ca.evratec.wlednativeandroid.suit.motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import kotlin.math.exp
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MotionSensorTest {

    private val sm = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * The sensor is added to the shadow SensorManager when the test object is built, so
     * MotionSensor.start finds a TYPE_LINEAR_ACCELERATION sensor to listen to.
     */
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION).also { shadowOf(sm).addSensor(it) }

    /** Feeds [count] samples at 50 Hz in real time; sample i is [accel] (x, y, z). */
    private fun feed(count: Int, accel: (Int) -> FloatArray) {
        val t0 = System.nanoTime()
        for (i in 0 until count) {
            // Sample i is due at t0 + i × 20 ms, so 150 samples take about 3 s. The loop sleeps 1
            // ms at a time until then, so the nanoTime timestamps really are 50 Hz apart.
            val due = t0 + i * 20_000_000L
            while (System.nanoTime() < due) Thread.sleep(1)
            shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(System.nanoTime()).setValues(accel(i)).build())
        }
    }

    /** A dancer bouncing at 120 BPM (a vertical jolt every 25 samples) and swaying side to side at half that. */
    private fun dance(i: Int): FloatArray {
        // k is the position inside a 25-sample (500 ms) bounce. z peaks at k = 2 with 8 − 0.7 =
        // 7.3 and sits near −0.7 elsewhere. x is a sine with a 50-sample (1 s) period, so it sways
        // at half the bounce rate.
        val k = i % 25
        return floatArrayOf(0.4f * sin(2 * Math.PI * i / 50).toFloat(), 0.1f, 8f * exp(-((k - 2) / 1.2f).let { it * it }) - 0.7f)
    }

    @Test
    fun dancingAt120BpmGivesBeatsEveryHalfSecondAndBpm120OnTheVerticalAxis() {
        val motion = MotionSensor(RuntimeEnvironment.getApplication())
        val beats = ArrayList<Long>()
        var period = 0L
        var bpm = -1; var axis = ""
        motion.onMotionBeat = { now, p -> beats += now; period = p }
        motion.onMotionBpm = { b, a, _ -> bpm = b; axis = a }
        motion.start()
        assertTrue(shadowOf(sm).hasListener(motion, sensor))

        feed(150, ::dance)
        // 150 samples at 25 per bounce give 6 bounces. The 5..7 range allows one to be missed or
        // added at the edges.
        assertTrue("beats=${beats.size}", beats.size in 5..7)
        // 25 samples × 20 ms = 500 ms between beats, with 40 ms of slack.
        assertEquals(500.0, period.toDouble(), 40.0)
        assertEquals("z", axis)
        // 60 000 ms / 500 ms = 120 BPM, checked within ±3.
        assertTrue("bpm=$bpm", bpm in 117..123)
        assertEquals(bpm, motion.currentMotionBpm)

        motion.stop()
        assertTrue(!shadowOf(sm).hasListener(motion))
        motion.start()
        val beatsBefore = beats.size
        // 40 samples (about 0.8 s) with every axis below 0.05 in size, far under the 7.3 jolts
        // above.
        feed(40) { floatArrayOf(0.02f * (it % 3), -0.02f, 0.03f) }
        assertEquals(beatsBefore, beats.size)
        // bpm holds the last value passed to onMotionBpm, so the callback must have fired with 0
        // after the restart.
        assertEquals(0, bpm)
        assertEquals(0, motion.currentMotionBpm)
        motion.stop()
    }
}
