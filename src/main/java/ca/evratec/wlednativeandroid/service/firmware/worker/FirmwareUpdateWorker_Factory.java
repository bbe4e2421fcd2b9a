/*
 * Builds FirmwareUpdateWorker objects from two values known only when the worker starts, the
 * Context and WorkerParameters, plus four values read from Dagger providers: the firmware
 * repository, device repository, device API factory and user preferences repository. It does not
 * implement Factory because get needs those runtime arguments. The assisted factory implementation
 * calls get once per worker, and each call reads all four providers again before building through
 * newInstance.
 */
package ca.evratec.wlednativeandroid.service.firmware.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import ca.evratec.wlednativeandroid.repository.DeviceRepository;
import ca.evratec.wlednativeandroid.repository.UserPreferencesRepository;
import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory;
import ca.evratec.wlednativeandroid.service.firmware.FirmwareRepository;

import dagger.internal.Provider;

public final class FirmwareUpdateWorker_Factory {
  private final Provider<FirmwareRepository> firmwareRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<DeviceApiFactory> deviceApiFactoryProvider;

  private final Provider<UserPreferencesRepository> prefsProvider;

  private FirmwareUpdateWorker_Factory(Provider<FirmwareRepository> firmwareRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<DeviceApiFactory> deviceApiFactoryProvider,
      Provider<UserPreferencesRepository> prefsProvider) {
    this.firmwareRepositoryProvider = firmwareRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.deviceApiFactoryProvider = deviceApiFactoryProvider;
    this.prefsProvider = prefsProvider;
  }

  public FirmwareUpdateWorker get(Context context, WorkerParameters params) {
    // All four providers are read on every call. Whether workers share these objects is decided by
    // the providers, not here.
    return newInstance(context, params, firmwareRepositoryProvider.get(), deviceRepositoryProvider.get(), deviceApiFactoryProvider.get(), prefsProvider.get());
  }

  public static FirmwareUpdateWorker_Factory create(
      Provider<FirmwareRepository> firmwareRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<DeviceApiFactory> deviceApiFactoryProvider,
      Provider<UserPreferencesRepository> prefsProvider) {
    return new FirmwareUpdateWorker_Factory(firmwareRepositoryProvider, deviceRepositoryProvider, deviceApiFactoryProvider, prefsProvider);
  }

  /**
   * Argument order must match the FirmwareUpdateWorker constructor: the runtime Context and
   * WorkerParameters first, then the four dependencies.
   */
  public static FirmwareUpdateWorker newInstance(Context context, WorkerParameters params,
      FirmwareRepository firmwareRepository, DeviceRepository deviceRepository,
      DeviceApiFactory deviceApiFactory, UserPreferencesRepository prefs) {
    return new FirmwareUpdateWorker(context, params, firmwareRepository, deviceRepository, deviceApiFactory, prefs);
  }
}
