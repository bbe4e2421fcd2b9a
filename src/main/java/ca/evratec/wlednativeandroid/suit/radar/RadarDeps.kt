/*
 * Hilt entry point in the singleton component, letting code without injection fetch the app-wide
 * DeviceRepository.
 */
package ca.evratec.wlednativeandroid.suit.radar

import ca.evratec.wlednativeandroid.repository.DeviceRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface RadarDeps {
    fun deviceRepository(): DeviceRepository
}
