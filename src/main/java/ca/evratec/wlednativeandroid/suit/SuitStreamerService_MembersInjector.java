/*
 * Fills the injected fields of an already constructed SuitStreamerService rather than creating
 * one. injectMembers reads a DeviceRepository and a WebsocketClientFactory from their providers.
 * It hands each to a static setter that writes the service's field directly, so those fields must
 * be visible from this package.
 */
package ca.evratec.wlednativeandroid.suit;

import ca.evratec.wlednativeandroid.repository.DeviceRepository;
import ca.evratec.wlednativeandroid.service.websocket.WebsocketClientFactory;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class SuitStreamerService_MembersInjector implements MembersInjector<SuitStreamerService> {
  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<WebsocketClientFactory> websocketClientFactoryProvider;

  private SuitStreamerService_MembersInjector(
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<WebsocketClientFactory> websocketClientFactoryProvider) {
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.websocketClientFactoryProvider = websocketClientFactoryProvider;
  }

  @Override
  public void injectMembers(SuitStreamerService instance) {
    // The device repository is set before the websocket client factory. Each provider is read once
    // per call, so calling injectMembers again on the same service replaces both fields.
    injectDeviceRepository(instance, deviceRepositoryProvider.get());
    injectWebsocketClientFactory(instance, websocketClientFactoryProvider.get());
  }

  public static MembersInjector<SuitStreamerService> create(
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<WebsocketClientFactory> websocketClientFactoryProvider) {
    return new SuitStreamerService_MembersInjector(deviceRepositoryProvider, websocketClientFactoryProvider);
  }

  public static void injectDeviceRepository(SuitStreamerService instance,
      DeviceRepository deviceRepository) {
    // A plain field write, so the target field cannot be private.
    instance.deviceRepository = deviceRepository;
  }

  public static void injectWebsocketClientFactory(SuitStreamerService instance,
      WebsocketClientFactory websocketClientFactory) {
    instance.websocketClientFactory = websocketClientFactory;
  }
}
