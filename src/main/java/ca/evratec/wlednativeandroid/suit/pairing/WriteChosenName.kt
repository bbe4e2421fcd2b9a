/*
 * Writes the chosen name to the IP of a successful provisioning.
 */
package ca.evratec.wlednativeandroid.suit.pairing

internal suspend fun writeChosenName(
    r: RavewearBleProvisioner.ProvisionResult.Success,
    chosenName: String,
) {
    writeEspName(r.ip, chosenName)
}
