// Stands in for the firmware server: serves firmware/latest.json describing the binaries published
// to it (one entry per target, with the sha256 it computes from each binary) and the binaries.
package stubs

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class FirmwareServer : AutoCloseable {
    private val server = MockWebServer()
    @Volatile private var manifest: JSONObject? = null
    /** The bytes served for each binary name; replacing one after publishing corrupts it. */
    val binaries = ConcurrentHashMap<String, ByteArray>()

    /** Base URL to give the app (ends in `/`). */
    val baseUrl: String get() = server.url("/").toString()

    fun start(): FirmwareServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty().substringBefore('?')
                val m = manifest
                return when {
                    path == "/firmware/latest.json" && m != null ->
                        MockResponse().setHeader("Content-Type", "application/json").setBody(m.toString())
                    path.startsWith("/firmware/") && binaries.containsKey(path.removePrefix("/firmware/")) ->
                        MockResponse().setHeader("Content-Type", "application/octet-stream")
                            .setBody(Buffer().write(binaries.getValue(path.removePrefix("/firmware/"))))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Publishes [version] with one binary per target name (e.g. "ravewear-s3-4M"). */
    fun publish(version: String, byTarget: Map<String, ByteArray>) {
        val targets = JSONObject()
        for ((target, bytes) in byTarget) {
            val file = "$target-$version.bin"
            binaries[file] = bytes
            targets.put(target, JSONObject()
                .put("version", version).put("url", "${baseUrl}firmware/$file")
                .put("sha256", sha256(bytes)).put("size", bytes.size)
                .put("released_at", "2026-12-01T00:00:00Z").put("changelog", "Release $version"))
        }
        val first = targets.getJSONObject(byTarget.keys.first())
        manifest = JSONObject(first.toString()).put("target", byTarget.keys.first()).put("targets", targets)
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    override fun close() = server.shutdown()
}
