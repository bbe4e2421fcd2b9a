/*
 * Represents each step of a firmware update as one sealed value, from checking the manifest
 * through download, verification, flashing and reboot, and ending in Success or Error, so a when
 * over it can be exhaustive.
 */
package ca.evratec.wlednativeandroid.service.firmware

import ca.evratec.wlednativeandroid.service.api.ravewear.RavewearManifest

sealed class FirmwareUpdateState {
    object Idle : FirmwareUpdateState()
    object CheckingManifest : FirmwareUpdateState()
    data class ManifestReady(
        val installedVersion: String?,
        val manifest: RavewearManifest,
        val updateAvailable: Boolean,
    ) : FirmwareUpdateState()
    data class Downloading(
        val progress: Float,
        val bytesDownloaded: Long,
        val totalBytes: Long,
    ) : FirmwareUpdateState()
    object Verifying : FirmwareUpdateState()
    object Flashing : FirmwareUpdateState()
    object Rebooting : FirmwareUpdateState()
    data class Success(val newVersion: String?) : FirmwareUpdateState()
    /**
     * stage is free text rather than an enum, so any string the caller passes is kept.
     */
    data class Error(val stage: String, val message: String) : FirmwareUpdateState()
}
