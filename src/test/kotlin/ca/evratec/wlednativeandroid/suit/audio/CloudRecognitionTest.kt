/*
 * Tests CloudRecognition against SongServices, a stub with three mock HTTP servers for
 * identification, Spotify accounts and the Spotify API. Two noise "songs" are registered as
 * little-endian PCM. A 2000-sample slice from the middle of one must be identified, with its
 * sections converted to milliseconds and labelled. An empty host must make no requests at all. A
 * wrong secret or unknown audio gives null and no Spotify calls. A failing identify server gives
 * null, and a failing Spotify server gives a track with no sections.
 */
package ca.evratec.wlednativeandroid.suit.audio

import ca.evratec.wlednativeandroid.suit.audio.CloudRecognition.Section
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SongServices

@RunWith(RobolectricTestRunner::class)
class CloudRecognitionTest {

    private val services = SongServices("acr-key", "acr-secret", "sp-id", "sp-secret")
    /**
     * Seeded Random, so the audio is identical on every run; 8000 samples each.
     */
    private val songA = Random(1).let { r -> ShortArray(8000) { r.nextInt().toShort() } }
    private val songB = Random(2).let { r -> ShortArray(8000) { r.nextInt().toShort() } }

    init {
        // A decoy track, so identification has to match the audio itself.
        services.register(SongServices.Track(le(songB), "Other", listOf("Nobody"), "trkB", emptyList()))
        // These values are in seconds and come back in milliseconds, truncated: 21.5 becomes
        // 21_500 and 12.3456 becomes 12_345.
        services.register(SongServices.Track(le(songA), "Night Run", listOf("Ana Lee", "Bo Ray"), "trkA", listOf(
            SongServices.Section(0.0, 21.5, -5.0, 128.0),
            SongServices.Section(21.5, 30.75, -8.0, 127.5),
            SongServices.Section(52.25, 12.3456, -25.5, 90.0),
        )))
    }

    @After fun close() = services.close()

    /**
     * Two bytes per sample, little-endian.
     */
    private fun le(s: ShortArray): ByteArray =
        ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(s) }.array()

    /**
     * By default all three base URLs point at the stub servers; each argument swaps in a failing
     * server or a bad setting.
     */
    private fun recognition(
        acrHost: String = "acr.test", secret: String = "acr-secret",
        identify: MockWebServer = services.identify, accounts: MockWebServer = services.accounts, api: MockWebServer = services.api,
    ) = CloudRecognition(
        acrHost, "acr-key", secret, "sp-id", "sp-secret",
        acrBaseUrl = services.base(identify),
        spotifyAccountsUrl = services.base(accounts),
        spotifyApiUrl = services.base(api),
    )

    @Test
    fun sampleOfRegisteredSongIsIdentifiedWithLabelledSections() = runBlocking {
        val rec = recognition()
        // A 2000-sample slice taken at an odd offset, converted by the class's own shortsToBytes.
        val track = rec.identify(rec.shortsToBytes(songA.copyOfRange(3001, 5001)), 16_000)
        val expected = CloudRecognition.Track("trkA", "Ana Lee, Bo Ray", "Night Run", listOf(
            Section(0, 21_500, -5f, 128f, "drop"),
            Section(21_500, 30_750, -8f, 127.5f, "verse"),
            Section(52_250, 12_345, -25.5f, 90f, "breakdown"),
        ))
        assertEquals(expected, track)
        // A successful result is also kept as currentTrack.
        assertEquals(expected, rec.currentTrack)
    }

    @Test
    fun unconfiguredMakesNoRequest() = runBlocking {
        // With an empty host, identify returns null and no server sees a request.
        assertNull(recognition(acrHost = "").identify(le(songA.copyOfRange(0, 2000)), 16_000))
        assertEquals(0, services.identify.requestCount + services.accounts.requestCount + services.api.requestCount)
    }

    @Test
    fun wrongSecretOrUnknownSampleGivesNull() = runBlocking {
        assertNull(recognition(secret = "wrong").identify(le(songA.copyOfRange(0, 2000)), 16_000))
        val rec = recognition()
        // A ramp found in neither song.
        assertNull(rec.identify(le(ShortArray(2000) { (it * 7).toShort() }), 16_000))
        assertNull(rec.currentTrack)
        // Both calls reach identify, and neither goes on to Spotify.
        assertEquals(2, services.identify.requestCount)
        assertEquals(0, services.accounts.requestCount + services.api.requestCount)
    }

    @Test
    fun emptyOrPageErrorRepliesGiveNullOrNoSections() = runBlocking {
        // Three 503 replies, then three 502 replies with an HTML body, served in order.
        val down = MockWebServer().apply {
            repeat(3) { enqueue(MockResponse().setResponseCode(503)) }
            repeat(3) { enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>")) }
        }
        try {
            val sample = le(songA.copyOfRange(0, 2000))
            // Each round sends down exactly one request per role, so all three roles meet a 503 in
            // round one and a 502 in round two.
            repeat(2) {
                assertNull(recognition(identify = down).identify(sample, 16_000))
                assertEquals(emptyList<Section>(), recognition(accounts = down).identify(sample, 16_000)!!.sections)
                assertEquals(emptyList<Section>(), recognition(api = down).identify(sample, 16_000)!!.sections)
            }
            // Six requests in all, one per call.
            assertEquals(6, down.requestCount)
        } finally {
            down.shutdown()
        }
    }
}
