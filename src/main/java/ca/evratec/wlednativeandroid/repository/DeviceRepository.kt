package ca.evratec.wlednativeandroid.repository

import ca.evratec.wlednativeandroid.model.Device
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

@Singleton
class DeviceRepository @Inject constructor(
    private val deviceDao: DeviceDao,
) {
    /** Every stored device, sorted by name; emits again after each change. */
    val allDevices: Flow<List<Device>> = deviceDao.getAlphabetizedDevices()

    /** One read of every stored device, off the main thread (Room refuses blocking reads there). */
    suspend fun getAllDevices(): List<Device> = withContext(Dispatchers.IO) {
        deviceDao.getAllDevices()
    }

    /** The MAC is matched ignoring case. */
    suspend fun findDeviceByMacAddress(macAddress: String): Device? =
        deviceDao.findDeviceByMacAddress(macAddress)

    suspend fun insert(device: Device) = deviceDao.insert(device)

    suspend fun update(device: Device) = deviceDao.update(device)

    suspend fun delete(device: Device) = deviceDao.delete(device)
}
