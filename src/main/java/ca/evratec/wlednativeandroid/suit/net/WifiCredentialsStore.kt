package ca.evratec.wlednativeandroid.suit.net

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import androidx.core.content.edit

/**
 * Credentials cache backed by SharedPreferences. Stores the SSID and PSK
 * so the UI can pre-fill them and so the new-site banner knows when WiFi
 * actually changed.
 */
object WifiCredentialsStore {
    private const val PREFS = "ravewear_wifi"
    private const val KEY_SSID = "ssid"
    private const val KEY_PSK = ""

    fun save(ctx: Context, ssid: String, psk: String) {
        if (ssid.isBlank()) return
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        p.edit {
            putString(KEY_SSID, ssid)
            putString(KEY_PSK, psk)
        }
    }

    /** Returns the stored SSID + PSK, or null if no SSID was saved. */
    fun load(ctx: Context): Pair<String, String>? {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ssid = p.getString(KEY_SSID, null) ?: return null
        val psk = p.getString(KEY_PSK, "") ?: ""
        return ssid to psk
    }

    /** Read the SSID we're currently connected to (or empty). */
    @Suppress("DEPRECATION")
    fun currentSsid(ctx: Context): String {
        val wm = ctx.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return ""
        val info: WifiInfo? = try { wm.connectionInfo } catch (_: Exception) { null }
        return info?.ssid?.trim()?.removeSurrounding("\"") ?: ""
    }

    /** Best-effort: does the current OS WiFi match the last-used credentials? */
    fun matchesCurrent(ctx: Context): Pair<String, String>? {
        val stored = load(ctx) ?: return null
        val cur = currentSsid(ctx)
        if (cur.isBlank() || cur != stored.first) return null
        return stored
    }
}
