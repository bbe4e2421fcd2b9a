/*
 * Runs DeviceRepository and UserPreferencesRepository against the database and DataStore that
 * AppContainer builds for the Robolectric application. The device test inserts two rows and reads
 * them back through the flow, the list and a MAC lookup, then updates one row and deletes it. The
 * preferences test reads the defaults first and then the values it wrote.
 */
package ca.evratec.wlednativeandroid.repository

import ca.evratec.wlednativeandroid.AppContainer
import ca.evratec.wlednativeandroid.model.Device
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun devicesRoundTripThroughTheRepository() = runBlocking {
        val repo = DeviceRepository(AppContainer.provideDeviceDao(AppContainer.provideDevicesDatabase(app)))
        val suit = Device(macAddress = "aabbccddeeff", address = "192.168.4.2", originalName = "Suit")
        repo.insert(suit)
        // This row has only a customName, while the first has only an originalName.
        repo.insert(Device(macAddress = "112233445566", address = "192.168.4.3", customName = "Alpha"))

        // The shown name is customName when it is non-empty, otherwise originalName. Suit
        // therefore shows "Suit" and the other row shows "Alpha".
        assertEquals(setOf("Alpha", "Suit"), repo.allDevices.first().map { it.customName.ifEmpty { it.originalName } }.toSet())
        assertEquals(2, repo.getAllDevices().size)
        // The lookup uses the upper-case MAC while the row was stored in lower case. The result
        // must equal the inserted value exactly.
        assertEquals(suit, repo.findDeviceByMacAddress("AABBCCDDEEFF"))

        // copy keeps the MAC, so update changes the existing row rather than adding one.
        repo.update(suit.copy(address = "192.168.4.9", isHidden = true))
        val updated = repo.findDeviceByMacAddress("aabbccddeeff")!!
        assertEquals("192.168.4.9", updated.address)
        assertTrue(updated.isHidden)

        repo.delete(updated)
        assertNull(repo.findDeviceByMacAddress("aabbccddeeff"))
        // Only the other row remains after the delete.
        assertEquals(listOf("112233445566"), repo.getAllDevices().map { it.macAddress })
    }

    @Test
    fun firmwarePreferencesReadDefaultsThenWhatWasWritten() = runBlocking {
        val prefs = UserPreferencesRepository(AppContainer.providePreferencesDataStore(app))
        assertTrue(prefs.firmwareAutoCheck.first())
        assertFalse(prefs.firmwareAutoInstall.first())
        // No version exists before one has been written.
        assertNull(prefs.firmwareLastKnownVersion.first())

        prefs.updateFirmwareAutoCheck(false)
        prefs.updateFirmwareAutoInstall(true)
        prefs.updateFirmwareLastKnownVersion("1.4.0", 1_000L)
        assertFalse(prefs.firmwareAutoCheck.first())
        assertTrue(prefs.firmwareAutoInstall.first())
        assertEquals("1.4.0", prefs.firmwareLastKnownVersion.first())
    }
}
