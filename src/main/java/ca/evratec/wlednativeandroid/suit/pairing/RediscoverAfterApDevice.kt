package ca.evratec.wlednativeandroid.suit.pairing

import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.suit.net.WledDiscovery

// Persist a rediscovered node in the device repository, then push the
// chosen name to the device itself.
internal suspend fun PairingViewModel.rediscoverAfterApDevice(
    node: WledDiscovery.Node,
    row: PairingViewModel.AutoPairResult,
) {
    val existing = deviceRepository.findDeviceByMacAddress(node.mac)
    val currentCount = deviceRepository.getAllDevices().size
    // A node not yet stored counts toward the total, e.g. 3 stored devices give newCount 4.
    val newCount = if (existing == null) currentCount + 1 else currentCount
    val chosen = pickSuggestedName(existing?.customName, node.name, newCount)
    val base = existing ?: Device(macAddress = node.mac, address = node.ip)
    // The row's MAC is the access point's BSSID, which the suit never advertises over Bluetooth:
    // the stored BLE MAC is kept, or left empty.
    val updated = base.copy(
        address = node.ip,
        originalName = node.name,
        customName = chosen,
        bleMacAddress = existing?.bleMacAddress.orEmpty(),
    )
    // Insert only for an unseen MAC.
    if (existing == null) deviceRepository.insert(updated) else deviceRepository.update(updated)
    writeEspName(node.ip, chosen)
}
