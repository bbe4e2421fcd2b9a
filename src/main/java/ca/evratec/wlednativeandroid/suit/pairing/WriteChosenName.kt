package ca.evratec.wlednativeandroid.suit.pairing

internal suspend fun writeChosenName(
    r: RavewearBleProvisioner.ProvisionResult,
    chosenName: String,
) {
    // The caller must pass a Success; any other result throws ClassCastException here.
    val success = r as RavewearBleProvisioner.ProvisionResult.Success
    val ip = success.ip
    writeEspName(ip, chosenName)
}
