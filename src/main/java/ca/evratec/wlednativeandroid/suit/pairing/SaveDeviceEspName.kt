package ca.evratec.wlednativeandroid.suit.pairing

// Push the effective name to the device at the paired IP.
internal suspend fun saveDeviceEspName(state: PairingViewModel.State, espName: String) {
    // The name goes to state.successIp as given.
    writeEspName(state.successIp, espName)
}
