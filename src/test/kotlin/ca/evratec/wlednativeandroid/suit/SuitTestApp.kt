/*
 * Serves every Deps interface the suit code asks for from one application object, all backed by
 * the same repository. It also hands Hilt a service component that injects SuitStreamerService by
 * hand. The application returns itself from generatedComponent(), so casting it to an entry point
 * works. serviceComponentBuilder builds an Injector, which calls the generated members injector
 * with a provider for the repository and one for a websocket client factory.
 */
package ca.evratec.wlednativeandroid.suit

import android.app.Application
import android.app.Service
import ca.evratec.wlednativeandroid.AppContainer
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClientFactory
import ca.evratec.wlednativeandroid.suit.radar.RadarDeps
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager

/**
 * The application as the Hilt component would serve it to the suit code: the entry points that
 * hand out the DeviceRepository, and the service component that injects SuitStreamerService.
 */
class SuitTestApp : Application(), GeneratedComponentManager<Any>, GeneratedComponent,
    SuitAutoWatchdog.Deps, PhotoMode.Deps, BuddyReattachManager.Deps, RadarDeps,
    ServiceComponentManager.ServiceComponentBuilderEntryPoint {

    /**
     * Built on first use and shared by every Deps call and every injected service, so tests see
     * what the services store.
     */
    val repo by lazy { DeviceRepository(AppContainer.provideDeviceDao(AppContainer.provideDevicesDatabase(this))) }

    override fun deviceRepository() = repo
    /**
     * Returns itself, so every entry-point cast on the component succeeds.
     */
    override fun generatedComponent(): Any = this

    override fun serviceComponentBuilder() = object : ServiceComponentBuilder {
        // The service is ignored; the Injector needs nothing per instance.
        override fun service(service: Service) = this
        override fun build(): ServiceComponent = Injector()
    }

    private inner class Injector : ServiceComponent, SuitStreamerService_GeneratedInjector {
        /**
         * The repository provider always returns the shared instance; the factory provider builds
         * a new WebsocketClientFactory each time it is called.
         */
        override fun injectSuitStreamerService(service: SuitStreamerService) =
            SuitStreamerService_MembersInjector.create(
                { repo },
                { WebsocketClientFactory(AppContainer.provideOkHttpClient(), AppContainer.provideMoshi()) },
            ).injectMembers(service)
    }
}
