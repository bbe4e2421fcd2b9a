// Stands in for a suit's Bluetooth LE side. Robolectric's Bluetooth shadows keep scan results and GATT
// objects but answer nothing; this suit advertises the pairing service under its name and, when the app
// connects, serves that service the way RavewearBleProvisioner uses it: the info read, the Wi-Fi write
// (recorded in `credentials`) and the status notify. Given credentials, it joins that network and answers
// there as a LightController at `Lan` host `lanHost`, with the Wi-Fi MAC of an ESP32 (its BLE MAC minus 2).
package stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import ca.evratec.wlednativeandroid.suit.pairing.RavewearBleProvisioner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

class BleSuit(val bleMac: String, val name: String, private val lanHost: Int) : AutoCloseable {
    val wifiMac = bleMac.replace(":", "").lowercase()
        .let { it.dropLast(2) + "%02x".format((it.takeLast(2).toInt(16) - 2) and 0xff) }

    /** (ssid, psk) of every accepted Wi-Fi write. */
    val credentials = CopyOnWriteArrayList<Pair<String, String>>()

    /** False: connections fail, as with a suit that is switched off or out of range. */
    @Volatile var connects = true

    /** False: the suit rejects the Wi-Fi write. */
    @Volatile var acceptsWifi = true

    @Volatile var controller: LightController? = null
        private set

    val address: String get() = Lan.address(lanHost)

    init {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(bleMac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { serve(it) }
        val advert = byteArrayOf(17, 0x07) + littleEndian(RavewearBleProvisioner.SERVICE_UUID) +
            byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advert), -55, 0L))
    }

    private fun littleEndian(uuid: UUID) = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()

    @Suppress("DEPRECATION")
    private fun serve(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        if (!connects) return app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        val info = BluetoothGattCharacteristic(
            RavewearBleProvisioner.CHAR_INFO_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ,
        )
        info.value = JSONObject().put("name", name).put("mac", wifiMac).put("ver", "0.15.0").toString().toByteArray()
        val wifi = BluetoothGattCharacteristic(
            RavewearBleProvisioner.CHAR_WIFI_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val status = BluetoothGattCharacteristic(
            RavewearBleProvisioner.CHAR_STATUS_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0,
        )
        status.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(RavewearBleProvisioner.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        listOf(info, wifi, status).forEach { service.addCharacteristic(it) }
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(status)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, st: Int, state: Int) =
                app.onConnectionStateChange(g, st, state)
            override fun onServicesDiscovered(g: BluetoothGatt, st: Int) = app.onServicesDiscovered(g, st)
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) =
                app.onCharacteristicRead(g, c, st)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, st: Int) =
                app.onDescriptorWrite(g, d, st)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) {
                if (c.uuid != wifi.uuid) return app.onCharacteristicWrite(g, c, st)
                if (!acceptsWifi) return app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
                val sent = JSONObject(String(c.value))
                credentials += sent.getString("ssid") to sent.getString("psk")
                if (controller == null) controller = LightController(name, wifiMac, 60).start(Lan.host(lanHost), Lan.port)
                app.onCharacteristicWrite(g, c, st)
                status.value = JSONObject().put("state", "connected").put("ip", address).toString().toByteArray()
                app.onCharacteristicChanged(g, status)
            }
        })
        shadow.notifyConnection(bleMac)
    }

    override fun close() {
        controller?.close()
    }

    private companion object {
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
