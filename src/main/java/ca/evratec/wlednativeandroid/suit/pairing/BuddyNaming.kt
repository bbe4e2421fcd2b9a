package ca.evratec.wlednativeandroid.suit.pairing

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private const val TAG = "BuddyNaming"

/**
 * Default buddy name suggestion for the Nth buddy slot (1-based).
 */
fun defaultBuddyName(oneBasedIndex: Int): String = "Buddy $oneBasedIndex"

/**
 * Returns true when the pixel (ESP) name is blank or one of the default
 * names:
 *
 * 1. `RaveWear`
 * 2. `WLED`
 * 3. `WLED-ABCD` / `RaveWear-ABCD` — a hex suffix of at least 4 digits.
 * 4. `Buddy N` — the app's own default buddy name suggestions.
 *
 * Other names (e.g. "Chest-Light", "Right arm") are treated as owner-chosen.
 */
fun isDefaultEspName(name: String?): Boolean {
    if (name.isNullOrBlank()) return true
    val lower = name.trim().lowercase()
    if (lower == "ravewear") return true
    if (lower == "wled") return true
    if (lower.matches(Regex("^(ravewear|wled)-[0-9a-f]{4,}$"))) return true
    if (lower.matches(Regex("^buddy[-\\s]?\\d+$"))) {
        // These are our own default suggestions; if a pixel
        // currently carries one, it counts as a default.
        return true
    }
    return false
}

/**
 * Write a new PIXEL name to a WLED board via the cfg.json endpoint, together
 * with a hostname derived from it by [sanitizeHostname].
 *
 * Returns true when the board answers with a successful HTTP status.
 */
suspend fun writeEspName(address: String, name: String): Boolean = withContext(Dispatchers.IO) {
    val url = if (address.startsWith("http://") || address.startsWith("https://")) {
        address.trimEnd(*charArrayOf()) + "/json/cfg"
    } else {
        "http://$address/json/cfg"
    }
    // The hostname must be mDNS-safe — no spaces/dots.
    val mdns = sanitizeHostname(name)
    val body = ("{\"id\":{\"name\":" + jsonEscape(name) + "" + jsonEscape(mdns) + "}}")
        .toRequestBody("application/json".toMediaType())
    val req = Request.Builder().url(url).post(body).build()
    val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()
    try {
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                Log.w(TAG, "writeEspName $address -> HTTP ${r.code}")
                return@withContext false
            }
            Log.i(TAG, "writeEspName $address name='" + name + "" + mdns + "")
            true
        }
    } catch (e: Exception) {
        Log.w(TAG, "writeEspName $address failed: ${e.message}")
        false
    }
}

/**
 * mDNS-safe slug for the WLED hostname.
 *
 * - Lowercased, with a few character replacements applied first.
 * - a-z / 0-9 kept as-is; space, dash, underscore, dot collapse
 *   into a single hyphen; everything else dropped.
 * - Max 32 chars; blank result falls back to "ravewear".
 */
fun sanitizeHostname(name: String): String {
    var s = name.lowercase()
    s = s.replace("", "")
        .replace("", "")
        .replace("", "")
        .replace("ss", "ss")
        .replace("", "")
        .replace("", "")
        .replace("", "")
        .replace("", "ss")
    val sb = StringBuilder()
    var lastHyphen = true
    for (c in s) {
        when {
            c in 'a'..'z' -> { sb.append(c); lastHyphen = false }
            c in '0'..'9' -> { sb.append(c); lastHyphen = false }
            c == ' ' || c == '-' || c == '_' || c == '.' -> {
                if (!lastHyphen) { sb.append('-'); lastHyphen = true }
            }
        }
    }
    val trimmed = sb.toString().trim(*charArrayOf()).take(32)
    return if (trimmed.isBlank()) "ravewear" else trimmed
}

private fun jsonEscape(s: String): String {
    val sb = StringBuilder(s.length + 2)
    sb.append('"')
    for (c in s) {
        when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("")
            '\r' -> sb.append("")
            '\t' -> sb.append("")
            else -> if (c < ' ') sb.append(String.format("", c.code)) else sb.append(c)
        }
    }
    sb.append('"')
    return sb.toString()
}
