package ca.evratec.wlednativeandroid.suit.radar

import ca.evratec.wlednativeandroid.repository.DeviceRepository

/**
 * Gives radar code access to the DeviceRepository through a single accessor.
 */
interface RadarDeps {
    fun deviceRepository(): DeviceRepository
}
