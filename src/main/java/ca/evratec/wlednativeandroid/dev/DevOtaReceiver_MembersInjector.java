/*
 * Fills a DevOtaReceiver's firmwareRepository and deviceRepository fields from two Dagger
 * providers. create stores the providers, and injectMembers then takes one value from each
 * provider, firmware first, and writes it through the static setters. The setters can also be
 * called directly with values already in hand.
 */
package ca.evratec.wlednativeandroid.dev;

import ca.evratec.wlednativeandroid.repository.DeviceRepository;
import ca.evratec.wlednativeandroid.service.firmware.FirmwareRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class DevOtaReceiver_MembersInjector implements MembersInjector<DevOtaReceiver> {
  private final Provider<FirmwareRepository> firmwareRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  /**
   * Private, so instances come only through create.
   */
  private DevOtaReceiver_MembersInjector(Provider<FirmwareRepository> firmwareRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    this.firmwareRepositoryProvider = firmwareRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  @Override
  public void injectMembers(DevOtaReceiver instance) {
    // Each injectMembers call asks both providers again, and nothing is cached here.
    injectFirmwareRepository(instance, firmwareRepositoryProvider.get());
    injectDeviceRepository(instance, deviceRepositoryProvider.get());
  }

  public static MembersInjector<DevOtaReceiver> create(
      Provider<FirmwareRepository> firmwareRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    return new DevOtaReceiver_MembersInjector(firmwareRepositoryProvider, deviceRepositoryProvider);
  }

  public static void injectFirmwareRepository(DevOtaReceiver instance,
      FirmwareRepository firmwareRepository) {
    // Assigns the field directly, so DevOtaReceiver must expose it at package level or wider.
    instance.firmwareRepository = firmwareRepository;
  }

  public static void injectDeviceRepository(DevOtaReceiver instance,
      DeviceRepository deviceRepository) {
    instance.deviceRepository = deviceRepository;
  }
}
