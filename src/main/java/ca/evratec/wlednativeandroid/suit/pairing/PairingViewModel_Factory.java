/*
 * Builds PairingViewModel instances for Dagger. create stores three providers, and each get call
 * reads an Application, a DeviceRepository and a DeviceFirstContactService from them. It then
 * hands these to newInstance, which passes them to the constructor in that order.
 */
package ca.evratec.wlednativeandroid.suit.pairing;

import android.app.Application;

import ca.evratec.wlednativeandroid.repository.DeviceRepository;
import ca.evratec.wlednativeandroid.service.DeviceFirstContactService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PairingViewModel_Factory implements Factory<PairingViewModel> {
  private final Provider<Application> appProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<DeviceFirstContactService> firstContactProvider;

  private PairingViewModel_Factory(Provider<Application> appProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<DeviceFirstContactService> firstContactProvider) {
    this.appProvider = appProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.firstContactProvider = firstContactProvider;
  }

  @Override
  public PairingViewModel get() {
    // The providers are read on every call rather than in the constructor, so whether two view
    // models share dependencies depends only on each provider's own scope.
    return newInstance(appProvider.get(), deviceRepositoryProvider.get(), firstContactProvider.get());
  }

  public static PairingViewModel_Factory create(Provider<Application> appProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<DeviceFirstContactService> firstContactProvider) {
    return new PairingViewModel_Factory(appProvider, deviceRepositoryProvider, firstContactProvider);
  }

  /**
   * Static, so callers that already hold all three dependencies can build the view model without
   * going through the providers.
   */
  public static PairingViewModel newInstance(Application app, DeviceRepository deviceRepository,
      DeviceFirstContactService firstContact) {
    return new PairingViewModel(app, deviceRepository, firstContact);
  }
}
