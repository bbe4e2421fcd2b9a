/*
 * Builds FirmwareViewModel instances for Dagger from five providers. create stores them, and get
 * reads each one once per call and hands the values to newInstance. newInstance passes them to the
 * constructor in the same order as the fields.
 */
package ca.evratec.wlednativeandroid.ui.settingsScreen;

import android.app.Application;

import ca.evratec.wlednativeandroid.repository.DeviceRepository;
import ca.evratec.wlednativeandroid.repository.UserPreferencesRepository;
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory;
import ca.evratec.wlednativeandroid.service.firmware.FirmwareRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FirmwareViewModel_Factory implements Factory<FirmwareViewModel> {
  private final Provider<Application> appProvider;

  private final Provider<FirmwareRepository> firmwareRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<DeviceApiFactory> deviceApiFactoryProvider;

  private final Provider<UserPreferencesRepository> prefsProvider;

  /**
   * Private, so instances come only through create.
   */
  private FirmwareViewModel_Factory(Provider<Application> appProvider,
      Provider<FirmwareRepository> firmwareRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<DeviceApiFactory> deviceApiFactoryProvider,
      Provider<UserPreferencesRepository> prefsProvider) {
    this.appProvider = appProvider;
    this.firmwareRepositoryProvider = firmwareRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.deviceApiFactoryProvider = deviceApiFactoryProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public FirmwareViewModel get() {
    // Each call reads all five providers afresh, so two view models share a dependency only if
    // that provider returns the same object. The providers are evaluated left to right, and if one
    // throws, no view model is built.
    return newInstance(appProvider.get(), firmwareRepositoryProvider.get(), deviceRepositoryProvider.get(), deviceApiFactoryProvider.get(), prefsProvider.get());
  }

  public static FirmwareViewModel_Factory create(Provider<Application> appProvider,
      Provider<FirmwareRepository> firmwareRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<DeviceApiFactory> deviceApiFactoryProvider,
      Provider<UserPreferencesRepository> prefsProvider) {
    return new FirmwareViewModel_Factory(appProvider, firmwareRepositoryProvider, deviceRepositoryProvider, deviceApiFactoryProvider, prefsProvider);
  }

  /**
   * Static entry point that skips the providers, for callers that already hold all five
   * dependencies.
   */
  public static FirmwareViewModel newInstance(Application app,
      FirmwareRepository firmwareRepository, DeviceRepository deviceRepository,
      DeviceApiFactory deviceApiFactory, UserPreferencesRepository prefs) {
    return new FirmwareViewModel(app, firmwareRepository, deviceRepository, deviceApiFactory, prefs);
  }
}
