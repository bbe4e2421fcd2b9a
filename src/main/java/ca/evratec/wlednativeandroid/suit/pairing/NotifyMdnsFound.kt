package ca.evratec.wlednativeandroid.suit.pairing

// Forward an mDNS hit for a scanned suit to the view model.
internal suspend fun PairingViewModel.notifyMdnsFound(ip: String, mac: String?) {
    // Arguments pass through unchanged to onMdnsFound.
    onMdnsFound(ip, mac)
}
