package ca.evratec.wlednativeandroid.service.firmware

import android.content.Context
import android.util.Log
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory
import ca.evratec.wlednativeandroid.service.api.ravewear.ManifestTargetEntry
import ca.evratec.wlednativeandroid.service.api.ravewear.RavewearApi
import ca.evratec.wlednativeandroid.service.api.ravewear.RavewearManifest
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Manifest-driven flow: fetch ravewear manifest -> architecture match -> download bin to
 * cache -> sha256 verify -> multipart POST to the device's OTA endpoint.
 *
 * The HTTP transport goes through the focused RavewearApi (manifest + binary download) and a
 * per-device DeviceApi instance for the OTA endpoint itself.
 *
 * Two architecture-match rules:
 *  - If the manifest has `targets`, the device's reported platform is mapped to a target name
 *    (e.g. "ravewear-s3-4M") and that entry is used. Without a match, the only entry is used
 *    when there is exactly one; otherwise the flash is refused.
 *  - For manifests that have a single top-level bin (no targets), it is accepted unless the
 *    device's arch is known and differs from the top-level `target`.
 */
@Singleton
class FirmwareRepository @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val ravewearApi: RavewearApi,
    private val deviceApiFactory: DeviceApiFactory,
) {
    /**
     * Read the manifest, pick the right target for the device's architecture, download the `.bin`
     * to the app cache, verify sha256, and POST it to the device's OTA endpoint. If `installedVersion`
     * is already at or above the picked bin's version and `force=false`, stops after emitting
     * [FirmwareUpdateState.ManifestReady] with no update available.
     */
    fun flashLatest(
        device: Device,
        installedVersion: String?,
        force: Boolean,
    ): Flow<FirmwareUpdateState> = flow {
        emit(FirmwareUpdateState.CheckingManifest)
        val manifest = fetchManifest()
        val picked = pickTargetForDevice(device, manifest)
        if (picked == null) {
            emit(
                FirmwareUpdateState.Error(
                    "target",
                    "no matching firmware in manifest for this device architecture",
                ),
            )
            return@flow
        }
        val entry = picked.entry
        val effectiveVersion = entry.version

        // Short-circuit when we already have the latest version (and the user didn't force a
        // re-install).
        val updateAvailable = force || installedVersion == null ||
            versionCompare(installedVersion, effectiveVersion) < 0
        // Emitted before the early return so collectors see the manifest even when nothing will be
        // flashed.
        emit(FirmwareUpdateState.ManifestReady(installedVersion, manifest, updateAvailable))
        if (!updateAvailable) {
            return@flow
        }

        val bin = downloadFromUrl(entry.url) { progress, downloaded, total ->
            emit(FirmwareUpdateState.Downloading(progress, downloaded, total))
        }
        emit(FirmwareUpdateState.Verifying)
        // Throws on mismatch, so a corrupt or substituted download never reaches flashBin.
        verifySha256(bin, entry.sha256)
        flashBin(device, bin)
        emit(FirmwareUpdateState.Success(newVersion = effectiveVersion))
    }

    private data class PickedTarget(val targetName: String, val entry: ManifestTargetEntry)

    /**
     * Multi-target aware:
     *  - Read the device info to get its current platformName; a failure leaves the arch unknown.
     *  - If the manifest has `targets`, look up the target name matching the arch and return that
     *    entry; when the arch is unknown, fall back to the single entry if there is exactly one.
     *  - If the manifest has the legacy single-bin shape, return that bin unless the device arch
     *    is known and its target differs from the manifest's `target` field.
     */
    private suspend fun pickTargetForDevice(
        device: Device,
        manifest: RavewearManifest,
    ): PickedTarget? {
        /**
         * Any failure reading device info leaves the arch unknown instead of failing the flash;
         * unknown arch then relies on the single-target or legacy fallbacks.
         */
        val platformName = try {
            val info = deviceApiFactory.create(device).getInfo().body()
            info?.platformName?.lowercase()
        } catch (e: Throwable) {
            Log.w(TAG, "device info fetch failed for ${device.address}: ${e.message}")
            null
        }
        val archTarget = platformName?.let(::archToTarget)

        val targets = manifest.targets
        if (targets != null) {
            // New manifest shape: pick by device's arch.
            if (archTarget != null) {
                targets[archTarget]?.let { return PickedTarget(archTarget, it) }
            }
            // Unknown arch: fall back to the only target if there is exactly one, otherwise fail. A
            // known arch with no target of its own fails too.
            if (archTarget == null && targets.size == 1) {
                val (name, entry) = targets.entries.first()
                return PickedTarget(name, entry)
            }
            return null
        }
        // Legacy single-target manifest. Treat as a "ManifestTargetEntry" by reading the top-level
        // fields and require the arch, when known, to match the top-level target field.
        val legacyEntry = ManifestTargetEntry(
            manifest.version,
            manifest.url,
            manifest.sha256,
            manifest.size,
            manifest.released_at,
            manifest.min_installed_version,
            manifest.changelog,
        )
        /**
         * Unknown arch accepts the legacy bin; only a known and different arch rejects it.
         */
        if (archTarget != null && archTarget != manifest.target) {
            return null
        }
        return PickedTarget(manifest.target, legacyEntry)
    }

    private fun archToTarget(arch: String): String? = when {
        // Dashes are stripped first, so "esp32-s3" and "esp32s3" both map to the S3 target; the
        // match is on a substring of the lowercased platform name.
        arch.replace("-", "").contains("esp32c3") -> "ravewear-c3-4M"
        arch.replace("-", "").contains("esp32s3") -> "ravewear-s3-4M"
        else -> null
    }

    /**
     * One-shot flash from a bin already on disk.
     */
    fun flashLocal(device: Device, bin: File): Flow<FirmwareUpdateState> = flow {
        // Rejects a missing or zero-length file before any request is sent to the device.
        if (!bin.exists() || bin.length() == 0L) {
            emit(FirmwareUpdateState.Error("prepare", "bin missing or empty: ${bin.absolutePath}"))
            return@flow
        }
        flashBin(device, bin)
        emit(FirmwareUpdateState.Success(newVersion = null))
    }

    /**
     * Flash from a known URL. Skips manifest fetch + version check but still
     * verifies sha256 if provided.
     */
    fun flashFromUrl(
        device: Device,
        url: String,
        expectedSha256: String? = null,
    ): Flow<FirmwareUpdateState> = flow {
        val bin = ravewearApi.downloadBinary(url).body()
            ?.let { body ->
                writeBodyToCache(body, "dev-${System.currentTimeMillis()}.bin") { p, d, t ->
                    emit(FirmwareUpdateState.Downloading(p, d, t))
                }
            }
            ?: throw IllegalStateException("empty body")
        if (expectedSha256 != null) {
            emit(FirmwareUpdateState.Verifying)
            verifySha256(bin, expectedSha256)
        }
        flashBin(device, bin)
        emit(FirmwareUpdateState.Success(newVersion = null))
    }.flowOn(Dispatchers.IO)

    suspend fun fetchManifest(): RavewearManifest {
        val response = ravewearApi.getLatestManifest()
        // A null body (non-2xx or empty) becomes an exception carrying the HTTP code.
        return response.body()
            ?: throw IllegalStateException("manifest fetch failed: HTTP ${response.code()}")
    }

    private suspend fun downloadFromUrl(
        url: String,
        progress: suspend (Float, Long, Long) -> Unit,
    ): File {
        val response = ravewearApi.downloadBinary(url)
        val body = response.body()
            ?: throw IllegalStateException("empty body")
        // Uses the last URL path segment, so a later download with the same name overwrites the
        // earlier cached file.
        val filename = url.substringAfterLast('/').ifBlank { "firmware.bin" }
        return writeBodyToCache(body, filename, progress)
    }

    private suspend fun writeBodyToCache(
        body: ResponseBody,
        filename: String,
        progress: suspend (Float, Long, Long) -> Unit,
    ): File {
        val dest = File(File(appContext.cacheDir, "firmware").apply { mkdirs() }, filename)
        // An unknown length (-1) becomes 1 so the division never hits zero; progress then clamps
        // to 1 after the first chunk and every later chunk emits.
        val total = body.contentLength().coerceAtLeast(1L)
        var downloaded = 0L
        var lastEmittedProgress = 0f
        body.byteStream().use { input ->
            dest.outputStream().use { output ->
                val buf = ByteArray(BUFFER_SIZE)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    output.write(buf, 0, n)
                    downloaded += n
                    val p = (downloaded.toFloat() / total).coerceIn(0f, 1f)
                    // Emits only after at least a 2% gain, plus every read once at 100%. With
                    // 1,000,000 bytes and 8 KiB reads (~0.8% each), that is about one event per
                    // three reads.
                    if ((p - lastEmittedProgress) >= PROGRESS_EMIT_STEP || p >= 1f) {
                        progress(p, downloaded, total)
                        lastEmittedProgress = p
                    }
                }
            }
        }
        return dest
    }

    private fun verifySha256(bin: File, expected: String) {
        val digest = MessageDigest.getInstance("SHA-256")
        bin.inputStream().use { input ->
            val buf = ByteArray(BUFFER_SIZE)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Lowercase hex; the comparison ignores case so uppercase manifest hashes also match.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(expected, ignoreCase = true)) {
            throw IllegalArgumentException(
                "sha256 mismatch: expected=$expected actual=$actual",
            )
        }
    }

    private suspend fun flashBin(device: Device, bin: File) {
        Log.i(TAG, "Flashing ${bin.length()} bytes to ${device.deviceUrl}")
        // Uses the longer flash timeout, since the upload and device write can take much longer
        // than a normal API call.
        val api = deviceApiFactory.create(device, FLASH_TIMEOUT_SECONDS)
        val body = bin.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        // The bin goes out as a multipart part named "update".
        val part = MultipartBody.Part.createFormData("update", bin.name, body)
        val response = api.updateDevice(part)
        if (!response.isSuccessful) {
            // Reading the error body can itself throw; that is swallowed so the HTTP code is still
            // reported.
            val err = runCatching { response.errorBody()?.string() }.getOrNull()
            Log.e(TAG, "OTA POST failed HTTP ${response.code()}: $err")
            throw IllegalArgumentException(
                "OTA POST failed: HTTP ${response.code()} - ${err?.take(300)}",
            )
        }
    }

    companion object {
        private const val TAG = "FirmwareRepository"
        private const val BUFFER_SIZE = 8 * 1024
        // Minimum progress step (as 0..1 fraction of total) between progress events.
        private const val PROGRESS_EMIT_STEP = 0.02f
        // Timeout in seconds for the OTA upload request.
        private const val FLASH_TIMEOUT_SECONDS = 120L

        /**
         * Numeric, dot- or dash-separated version compare. Non-numeric segments fall back to string compare.
         * Returns negative if a < b, zero if equal, positive if a > b.
         */
        internal fun versionCompare(a: String, b: String): Int {
            // Missing segments count as "0", so "1.2" equals "1.2.0", and numeric segments compare
            // as numbers, so "1.10" is above "1.9". Two non-numeric segments compare as text; a
            // non-numeric segment against a number is a pre-release and ranks lower, so "1.2-beta"
            // is below "1.2".
            val pa = a.trim().split(Regex("[.-]"))
            val pb = b.trim().split(Regex("[.-]"))
            val n = maxOf(pa.size, pb.size)
            for (i in 0 until n) {
                val sa = pa.getOrNull(i) ?: "0"
                val sb = pb.getOrNull(i) ?: "0"
                val ia = sa.toIntOrNull()
                val ib = sb.toIntOrNull()
                val cmp = if (ia != null && ib != null) ia.compareTo(ib)
                    else if (ia == null && ib == null) sa.compareTo(sb) else if (ia == null) -1 else 1
                if (cmp != 0) return cmp
            }
            return 0
        }
    }
}
