package ca.evratec.wlednativeandroid.service

import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.model.wledapi.Info
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * First contact with a controller known only by its address: reads `/json/info` and stores the
 * device under the MAC it reports, or updates the stored one when it moved to a new address.
 */
@Singleton
class DeviceFirstContactService @Inject constructor(
    private val deviceRepository: DeviceRepository,
    private val deviceApiFactory: DeviceApiFactory,
) {
    /** The controller's info, or null when it answers without one. Throws when nothing answers. */
    suspend fun probeInfo(address: String): Info? {
        val response = deviceApiFactory.create(Device(macAddress = "", address = address), PROBE_TIMEOUT_SECONDS)
            .getInfo()
        return if (response.isSuccessful) response.body() else null
    }

    suspend fun fetchAndUpsertDevice(address: String): Device {
        val info = try {
            probeInfo(address)
        } catch (e: IOException) {
            throw IOException("No light controller answered at $address (${e.message})", e)
        } ?: throw IOException("$address did not report its device info")
        val mac = info.macAddress?.takeIf { it.isNotBlank() }
            ?: throw IOException("$address did not report a MAC address")
        val existing = deviceRepository.findDeviceByMacAddress(mac)
        val device = (existing ?: Device(macAddress = mac, address = address)).copy(
            address = address,
            originalName = info.name ?: existing?.originalName.orEmpty(),
            lastSeen = System.currentTimeMillis(),
        )
        if (existing == null) deviceRepository.insert(device) else deviceRepository.update(device)
        return device
    }

    companion object {
        private const val PROBE_TIMEOUT_SECONDS = 5L
    }
}
