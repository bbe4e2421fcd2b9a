/*
 * Identifies the track playing in a short 16-bit PCM sample and, when it can, fetches a
 * per-section breakdown of that track. identify signs the request with HMAC-SHA1, wraps the
 * samples in a WAV header and posts them as a multipart form. It then reads the title, artists and
 * a Spotify track id from the JSON reply. A nonempty id leads to fetchSpotifyAnalysis, which gets
 * a cached client-credentials token from spotifyAuth and labels each returned section by its
 * loudness. Network and parse failures end in null or an empty list, not an exception.
 */
package ca.evratec.wlednativeandroid.suit.audio

import android.util.Base64
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cloud-mode track recognition + analysis.
 *
 *   1. ACRCloud `/v1/identify` — POST a PCM sample, get back
 *      `{ title, artists, external_metadata: { spotify: { track: { id } } } }`.
 *   2. Spotify Web API — `/audio-analysis/{id}` returns per-section data
 *      (start, duration, loudness, tempo). We translate that to a list of
 *      `Section` labels (`verse / drop / breakdown`).
 */
class CloudRecognition(
    private val acrHost: String = "",
    private val acrAccessKey: String = "",
    private val acrAccessSecret: String = "",
    private val spotifyClientId: String = "",
    private val spotifyClientSecret: String = "",
    private val acrBaseUrl: String = "https://$acrHost",
    private val spotifyAccountsUrl: String = "https://accounts.spotify.com",
    private val spotifyApiUrl: String = "https://api.spotify.com",
) {
    /**
     * One client serves all three endpoints; callTimeout limits each whole call, including reading
     * the body, to 15 seconds.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Cached bearer token, empty until the first successful token request.
     */
    private var spotifyToken: String = ""
    /**
     * Absolute expiry in epoch milliseconds, set together with spotifyToken.
     */
    private var spotifyTokenExpiry: Long = 0L

    data class Track(
        val id: String,
        val artist: String,
        val title: String,
        val sections: List<Section>,
    )

    data class Section(
        val startMs: Long,
        val durationMs: Long,
        val loudness: Float,
        val tempo: Float,
        val label: String,
    )

    /**
     * Assigned only when identify finds a match, so a failed or unmatched call leaves the previous
     * track in place.
     */
    var currentTrack: Track? = null
        private set

    /**
     * The Spotify credentials are not checked here; without them identify still returns tracks,
     * but with empty sections.
     */
    val isConfigured: Boolean
        get() = acrHost.isNotEmpty() && acrAccessKey.isNotEmpty() &&
                acrAccessSecret.isNotEmpty()

    /** Ask ACRCloud what track is playing in the given PCM sample. */
    suspend fun identify(samplePcm16: ByteArray, sampleRate: Int): Track? {
        if (!isConfigured) return null
        val httpMethod = "POST"
        val httpUri = "/v1/identify"
        val dataType = "audio"
        val signatureVersion = "1"
        // Seconds since the epoch; the same string is both signed and sent as the timestamp field,
        // so the two must match.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // The fields are joined by newlines in this fixed order, and the signature depends on that
        // order.
        val stringToSign = "$httpMethod\n$httpUri\n$acrAccessKey\n$dataType\n$signatureVersion\n$timestamp"
        val sig = hmacSha1Base64(stringToSign, acrAccessSecret)
        // The service decodes a sound file, so the raw samples go out as a WAV file: mono, 16-bit,
        // at sampleRate.
        val wav = ByteBuffer.allocate(44 + samplePcm16.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samplePcm16.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(samplePcm16.size)
            .put(samplePcm16).array()
        // sample_bytes gives the size of the whole WAV, header included, not the raw PCM length.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "sample", "audio.wav",
                wav.toRequestBody("audio/wav".toMediaTypeOrNull()),
            )
            .addFormDataPart("sample_bytes", wav.size.toString())
            .addFormDataPart("access_key", acrAccessKey)
            .addFormDataPart("data_type", dataType)
            .addFormDataPart("signature_version", signatureVersion)
            .addFormDataPart("signature", sig)
            .addFormDataPart("timestamp", timestamp)
            .build()
        val req = Request.Builder()
            .url("$acrBaseUrl$httpUri")
            .post(body)
            .build()
        // Transport errors are logged and yield null, leaving currentTrack unchanged.
        val resp = try { client.newCall(req).execute() } catch (e: Exception) {
            Log.w(TAG, "acr fail: ${e.message}"); return null
        }
        // A body that cannot be read or is no JSON (a gateway's error page) counts as no match.
        val json = try { JSONObject(resp.body?.string().orEmpty().ifEmpty { "{}" }) } catch (e: Exception) {
            resp.close(); Log.w(TAG, "acr bad reply: ${e.message}"); return null
        }
        // The body has already been read into a string, so the response can be closed before the
        // fields are parsed.
        resp.close()
        // A missing status object gives -1, so only an explicit code 0 counts as a match.
        val status = json.optJSONObject("status")?.optInt("code") ?: -1
        if (status != 0) { Log.i(TAG, "acr no-match status=$status"); return null }
        // Only the first music candidate is used.
        val metadata = json.optJSONObject("metadata")?.optJSONArray("music")
            ?.optJSONObject(0) ?: return null
        val title = metadata.optString("title", "?")
        // Names are joined with ", ", so artists A and B give "A, B"; a missing array gives "?".
        val artists = metadata.optJSONArray("artists")?.let { arr ->
            (0 until arr.length()).joinToString(", ") { arr.optJSONObject(it).optString("name") }
        } ?: "?"
        val external = metadata.optJSONObject("external_metadata")
        // Empty when any level of the Spotify path is absent, which skips the analysis call.
        val spotifyId = external?.optJSONObject("spotify")
            ?.optJSONObject("track")?.optString("id", "")
            ?: ""
        val sections = if (spotifyId.isNotEmpty()) fetchSpotifyAnalysis(spotifyId) else emptyList()
        val t = Track(spotifyId, artists, title, sections)
        currentTrack = t
        return t
    }

    private suspend fun spotifyAuth(): String {
        val now = System.currentTimeMillis()
        // The token is reused until 30 seconds before expiry: one expiring at 3,600,000 ms is
        // refreshed from 3,570,000 ms on.
        if (spotifyToken.isNotEmpty() && now < spotifyTokenExpiry - 30_000) return spotifyToken
        if (spotifyClientId.isEmpty()) return ""
        // The client credentials are sent as HTTP Basic auth, the Base64 of "id:secret" with no
        // line breaks.
        val cred = Base64.encodeToString(
            "$spotifyClientId:$spotifyClientSecret".toByteArray(), Base64.NO_WRAP,
        )
        val body = FormBody.Builder().add("grant_type", "client_credentials").build()
        val req = Request.Builder()
            .url("$spotifyAccountsUrl/api/token")
            .header("Authorization", "Basic $cred")
            .post(body)
            .build()
        val resp = try { client.newCall(req).execute() } catch (e: Exception) { return "" }
        val j = try { JSONObject(resp.body?.string().orEmpty().ifEmpty { "{}" }) } catch (e: Exception) {
            resp.close(); return ""
        }
        resp.close()
        // A reply without access_token stores an empty token, so the next call asks again.
        spotifyToken = j.optString("access_token", "")
        // A missing expires_in defaults to 3600 s; for example, now = 1,000 ms gives an expiry of
        // 3,601,000 ms.
        spotifyTokenExpiry = now + j.optLong("expires_in", 3600) * 1000
        return spotifyToken
    }

    private suspend fun fetchSpotifyAnalysis(trackId: String): List<Section> {
        // An empty token, from missing credentials or failed auth, means no sections.
        val tok = spotifyAuth(); if (tok.isEmpty()) return emptyList()
        val req = Request.Builder()
            .url("$spotifyApiUrl/v1/audio-analysis/$trackId")
            .header("Authorization", "Bearer $tok")
            .get()
            .build()
        val resp = try { client.newCall(req).execute() } catch (e: Exception) { return emptyList() }
        val j = try { JSONObject(resp.body?.string().orEmpty().ifEmpty { "{}" }) } catch (e: Exception) {
            resp.close(); return emptyList()
        }
        resp.close()
        val sec = j.optJSONArray("sections") ?: return emptyList()
        val out = ArrayList<Section>(sec.length())
        for (i in 0 until sec.length()) {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            val s = sec.optJSONObject(i) ?: continue
            // Seconds become whole milliseconds, truncated: 12.3456 gives 12345. A missing field
            // makes optDouble return NaN, which toLong turns into 0.
            val startMs = (s.optDouble("start") * 1000).toLong()
            val durMs = (s.optDouble("duration") * 1000).toLong()
            val loud = s.optDouble("loudness").toFloat()
            val tempo = s.optDouble("tempo").toFloat()
            val label = classifyLoudness(loud, tempo)
            out.add(Section(startMs, durMs, loud, tempo, label))
        }
        return out
    }

    /**
     * Only loudness picks the label: -5 gives drop, -25 gives breakdown, and -12 or the boundaries
     * -8 and -20 give verse.
     */
    private fun classifyLoudness(loud: Float, tempo: Float): String =
        when {
            loud > -8f -> "drop"
            loud < -20f -> "breakdown"
            else -> "verse"
        }

    private fun hmacSha1Base64(data: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        // Both the key and the data are encoded with Kotlin's default UTF-8.
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
        // NO_WRAP keeps the signature on one line so it fits in a single form field.
        return Base64.encodeToString(mac.doFinal(data.toByteArray()), Base64.NO_WRAP)
    }

    /** Helper: 16-bit PCM samples → little-endian byte array. */
    fun shortsToBytes(src: ShortArray, n: Int = src.size): ByteArray {
        val out = ByteArray(n * 2)
        for (i in 0 until n) {
            out[2 * i]     = (src[i].toInt() and 0xFF).toByte()
            out[2 * i + 1] = ((src[i].toInt() shr 8) and 0xFF).toByte()
        }
        return out
    }

    companion object { private const val TAG = "CloudRecognition" }
}
