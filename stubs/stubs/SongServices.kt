// Stands in for the two cloud services CloudRecognition talks to: the song-identification service
// (HMAC-SHA1 signed multipart POST /v1/identify of a WAV sample) and the music service's accounts
// (client-credentials POST /api/token) and Web API (GET /v1/audio-analysis/{id}). Each runs on its
// own local server.
package stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class SongServices(
    private val accessKey: String,
    private val accessSecret: String,
    private val clientId: String,
    private val clientSecret: String,
) : AutoCloseable {
    class Section(val start: Double, val duration: Double, val loudness: Double, val tempo: Double)
    class Track(val pcm: ByteArray, val title: String, val artists: List<String>, val id: String,
                val sections: List<Section>)

    private val catalogue = ArrayList<Track>()
    private val tokens = HashSet<String>()

    val identify = serve(::identify)
    val accounts = serve(::token)
    val api = serve(::analysis)

    fun register(track: Track) { catalogue += track }

    private fun serve(handle: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        start()
    }

    fun base(server: MockWebServer) = server.url("/").toString().removeSuffix("/")

    override fun close() { identify.shutdown(); accounts.shutdown(); api.shutdown() }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code).setBody(body.toString())

    private fun status(code: Int, msg: String) =
        JSONObject().put("status", JSONObject().put("code", code).put("msg", msg))

    private fun identify(req: RecordedRequest): MockResponse {
        if (req.method != "POST" || req.path != "/v1/identify") return json(404, status(404, "Not Found"))
        val boundary = req.getHeader("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return json(200, status(3000, "Missing multipart body"))
        val fields = HashMap<String, ByteArray>()
        MultipartReader(req.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")
                    ?.groupValues?.get(1) ?: continue
                fields[name] = part.body.readByteArray()
            }
        }
        fun text(name: String) = fields[name]?.toString(Charsets.UTF_8) ?: ""
        if (text("access_key") != accessKey) return json(200, status(3001, "Missing/Invalid Access Key"))
        val toSign = listOf(req.method, req.path, text("access_key"), text("data_type"),
            text("signature_version"), text("timestamp")).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(accessSecret.toByteArray(), "HmacSHA1")) }
        val expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toByteArray()))
        if (text("signature") != expected) return json(200, status(3014, "Invalid signature"))
        val file = fields["sample"] ?: ByteArray(0)
        val sample = wavSamples(file) ?: ByteArray(0)
        if (sample.isEmpty() || text("sample_bytes") != file.size.toString()) {
            return json(200, status(2004, "Can't generate fingerprint"))
        }
        // Matching here is an exact byte match of the sample's PCM inside a registered track at an
        // even offset, so a resampled, re-encoded or noisy recording gives code 1001, whereas the
        // real service matches acoustic fingerprints and tolerates such changes.
        val track = catalogue.firstOrNull { contains(it.pcm, sample) }
            ?: return json(200, status(1001, "No result"))
        val music = JSONObject()
            .put("title", track.title)
            .put("artists", JSONArray(track.artists.map { JSONObject().put("name", it) }))
            .put("external_metadata", JSONObject().put("spotify",
                JSONObject().put("track", JSONObject().put("id", track.id))))
        return json(200, status(0, "Success").put("metadata", JSONObject().put("music", JSONArray().put(music))))
    }

    /** The samples of a 16-bit PCM WAV file, or null when [file] is not one. */
    private fun wavSamples(file: ByteArray): ByteArray? {
        if (file.size < 12 || String(file, 0, 4) != "RIFF" || String(file, 8, 4) != "WAVE") return null
        val le = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        while (at + 8 <= file.size) {
            val id = String(file, at, 4)
            val size = le.getInt(at + 4)
            if (id == "fmt " && (le.getShort(at + 8).toInt() != 1 || le.getShort(at + 22).toInt() != 16)) return null
            if (id == "data") return file.copyOfRange(at + 8, minOf(file.size, at + 8 + size))
            at += 8 + size
        }
        return null
    }

    /** True when [sample] occurs in [pcm] at a whole 16-bit frame. */
    private fun contains(pcm: ByteArray, sample: ByteArray): Boolean =
        (0..pcm.size - sample.size step 2).any { at -> sample.indices.all { pcm[at + it] == sample[it] } }

    private fun token(req: RecordedRequest): MockResponse {
        if (req.method != "POST" || req.path != "/api/token") return json(404, JSONObject().put("error", "not_found"))
        val form = req.body.readUtf8().split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        val basic = req.getHeader("Authorization")?.takeIf { it.startsWith("Basic ") }
            ?.let { String(Base64.getDecoder().decode(it.removePrefix("Basic "))) }
        val (id, secret) = basic?.split(":", limit = 2)?.let { it[0] to it.getOrElse(1) { "" } }
            ?: ((form["client_id"] ?: "") to (form["client_secret"] ?: ""))
        if (form["grant_type"] != "client_credentials") {
            return json(400, JSONObject().put("error", "unsupported_grant_type"))
        }
        if (id != clientId || secret != clientSecret) return json(400, JSONObject().put("error", "invalid_client"))
        // Tokens issued by this stub never expire, although the response gives expires_in 3600 as
        // the real accounts service does, whose tokens stop working after that time.
        val token = UUID.randomUUID().toString().also { tokens += it }
        return json(200, JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600))
    }

    private fun analysis(req: RecordedRequest): MockResponse {
        val error = { code: Int, msg: String ->
            json(code, JSONObject().put("error", JSONObject().put("status", code).put("message", msg)))
        }
        val id = req.path?.removePrefix("/v1/audio-analysis/")
        if (req.method != "GET" || id == null || id == req.path) return error(404, "Service not found")
        if (req.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ") !in tokens) {
            return error(401, "Invalid access token")
        }
        val track = catalogue.firstOrNull { it.id == id } ?: return error(404, "analysis not found")
        // Only sections with these four fields are returned, whereas the real audio-analysis
        // response also carries track, bars, beats, segments and tatums, so code that reads those
        // finds nothing here.
        val sections = JSONArray(track.sections.map {
            JSONObject().put("start", it.start).put("duration", it.duration)
                .put("loudness", it.loudness).put("tempo", it.tempo)
        })
        return json(200, JSONObject().put("sections", sections))
    }
}
