/*
 * Runs BuddyReattachManager against a simulated suit. The stored device has an address that no
 * longer answers, the suit is still advertising over BLE, and saved Wi-Fi credentials match the
 * SSID the phone is on. The manager is expected to send those credentials over BLE, find the suit
 * again on the LAN and write its new address to the repository. The test polls the repository
 * because the manager works in the background. It restores WledDiscovery's static overrides
 * afterwards because they are shared by every test.
 */
package ca.evratec.wlednativeandroid.suit

import android.app.Application
import android.net.wifi.WifiManager
import ca.evratec.wlednativeandroid.AppContainer
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.suit.net.WifiCredentialsStore
import ca.evratec.wlednativeandroid.suit.net.WledDiscovery
import ca.evratec.wlednativeandroid.suit.pairing.RavewearBleProvisioner
import dagger.hilt.internal.GeneratedComponent
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo
import stubs.BleSuit
import stubs.Lan

@RunWith(RobolectricTestRunner::class)
@Config(application = BuddyReattachManagerTest.App::class)
class BuddyReattachManagerTest {
    /** Stands where the Hilt component will be: the application hands out the entry point's repository. */
    class App : Application(), GeneratedComponent, BuddyReattachManager.Deps {
        /**
         * Built on first use from this application's own context, so the manager and the test read
         * and write the same database.
         */
        val repo by lazy { DeviceRepository(AppContainer.provideDeviceDao(AppContainer.provideDevicesDatabase(this))) }
        override fun deviceRepository() = repo
    }

    @Test
    fun unreachableSuitStillAdvertisingGetsTheWifiAgainAndItsNewAddressIsStored() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as App
        // Grants exactly the permissions the provisioner reports as required.
        shadowOf(app).grantPermissions(*RavewearBleProvisioner.requiredPermissions())
        WifiCredentialsStore.save(app, "HomeNet", "secret-42")
        // Makes the phone appear connected to the same SSID the credentials were saved for, so the
        // stored pair is the one to hand over.
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("HomeNet") })
        // Points discovery at the stub LAN's phone address and HTTP port, so scans reach the stub
        // suit instead of port 80.
        WledDiscovery.localIp = Lan.PHONE
        WledDiscovery.httpPort = Lan.port
        // The stored record uses host 70 while the suit answers on host 71, so it starts out
        // stale.
        BleSuit("C8:2E:18:00:00:73", "Jacket", lanHost = 71).use { suit ->
            app.repo.insert(Device(suit.wifiMac, Lan.address(70), customName = "Jacket", bleMacAddress = suit.bleMac))
            BuddyReattachManager.start(app)
            try {
                withTimeout(15_000) {
                    // Checks every 50 ms until the stored address equals the suit's current one;
                    // after 15 s withTimeout cancels the wait and the test fails.
                    while (app.repo.findDeviceByMacAddress(suit.wifiMac)!!.address != suit.address) delay(50)
                }
            } finally {
                // Runs even on timeout, because the manager and the discovery settings are
                // singletons that would leak into other tests.
                BuddyReattachManager.stop()
                WledDiscovery.localIp = null
                WledDiscovery.httpPort = 80
            }
            // Exactly one credential write, carrying the saved SSID and password.
            assertEquals(listOf("HomeNet" to "secret-42"), suit.credentials)
        }
    }
}
