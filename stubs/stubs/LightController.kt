// Stands in for a light controller (the LED hardware the app drives) on a loopback port: its HTTP
// JSON API (/json/info, /json/state, /json/cfg), firmware upload (multipart POST /update), /reset,
// and the /ws websocket that pushes {"state":…,"info":…} on connect and after every change.
package stubs

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/**
 * Serves a light controller's HTTP API from a MockWebServer started by start(); address is
 * meaningful only after that call. Posted JSON for state or cfg is merged key by key, nested
 * objects recursively. A "v": true flag returns the whole object instead of {"success":true}. Each
 * change is then pushed as state plus info to every open /ws socket. Multipart uploads to /update
 * are recorded in uploads, but a part's bytes are never checked against its sha256 and version
 * never changes after an upload. /reset only counts resets.
 */
class LightController(
    val name: String,
    val mac: String,
    val ledCount: Int,
    @Volatile var version: String = "0.15.0",
    val arch: String = "esp32",
    val brand: String = "ravewear",
) : AutoCloseable {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    val state = JSONObject("""{"on":true,"bri":128,"transition":7,"ps":-1,"pl":-1,"lor":0,"mainseg":0,"seg":[]}""")
    val cfg = JSONObject()
    /** Each firmware upload received: the part's file name and its bytes. */
    val uploads = CopyOnWriteArrayList<Pair<String, ByteArray>>()
    @Volatile var resets = 0

    /** `host:port`, as the app stores it in Device.address. */
    val address: String get() = "${server.hostName}:${server.port}"

    fun info() = JSONObject()
        .put("ver", version).put("name", name).put("mac", mac).put("brand", brand).put("arch", arch)
        .put("leds", JSONObject().put("count", ledCount).put("fps", 42).put("maxseg", 16))

    private fun stateInfo() = JSONObject().put("state", JSONObject(state.toString())).put("info", info())

    fun start(host: String = "127.0.0.1", port: Int = 0): LightController {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty().substringBefore('?')
                val post = request.method == "POST"
                return when {
                    path == "/ws" -> MockResponse().withWebSocketUpgrade(socketListener)
                    path == "/json/info" -> json(info())
                    path == "/json/state" && post -> apply(state, request.body.readUtf8())
                    path == "/json/state" -> json(state)
                    path == "/json" || path == "/json/si" -> json(stateInfo())
                    path == "/json/cfg" && post -> apply(cfg, request.body.readUtf8())
                    path == "/json/cfg" -> json(cfg)
                    path == "/update" && post -> upload(request)
                    path == "/reset" -> { resets++; MockResponse().setBody("Rebooting...") }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(java.net.InetAddress.getByName(host), port)
        return this
    }

    private fun json(o: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun apply(target: JSONObject, body: String): MockResponse {
        val change = runCatching { JSONObject(body) }.getOrNull()
            ?: return MockResponse().setResponseCode(400).setBody("""{"error":9}""")
        val verbose = change.remove("v") == true
        synchronized(this) { merge(target, change) }
        push()
        return json(if (verbose) target else JSONObject().put("success", true))
    }

    private fun merge(target: JSONObject, change: JSONObject) {
        for (k in change.keys()) {
            val v = change.get(k)
            val cur = target.opt(k)
            if (v is JSONObject && cur is JSONObject) merge(cur, v) else target.put(k, v)
        }
    }

    private fun upload(request: RecordedRequest): MockResponse {
        val type = request.getHeader("Content-Type").orEmpty()
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return MockResponse().setResponseCode(400).setBody("Not multipart")
        MultipartReader(Buffer().write(request.body.readByteArray()), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val file = disposition.substringAfter("filename=\"", "").substringBefore('"')
                uploads += file to part.body.readByteArray()
            }
        }
        if (uploads.isEmpty()) return MockResponse().setResponseCode(400).setBody("No file")
        return MockResponse().setBody("Update successful! Rebooting...")
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
            webSocket.send(stateInfo().toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val change = runCatching { JSONObject(text) }.getOrNull() ?: return
            synchronized(this@LightController) { merge(state, change) }
            push()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }

    /** Pushes the current state and info to every open websocket. */
    fun push() {
        val text = stateInfo().toString()
        for (s in sockets) s.send(text)
    }

    /** Open websockets right now. */
    val openSockets: Int get() = sockets.size

    /** Sends a close frame on every open websocket; the controller stays up. */
    fun closeSockets() {
        for (s in sockets) runCatching { s.close(1001, null) }
    }

    override fun close() {
        closeSockets()
        server.shutdown()
    }
}
