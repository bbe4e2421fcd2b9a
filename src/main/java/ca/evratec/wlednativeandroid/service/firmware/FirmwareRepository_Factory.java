/*
 * Builds FirmwareRepository objects for Dagger from three providers: an application Context, a
 * RavewearApi and a DeviceApiFactory. create stores the providers once. Each get call then reads
 * every provider and passes the values to newInstance, which calls the constructor directly.
 * Nothing is cached here, so whether callers share one repository is decided by the providers and
 * the binding.
 */
package ca.evratec.wlednativeandroid.service.firmware;

import android.content.Context;

import ca.evratec.wlednativeandroid.service.api.DeviceApiFactory;
import ca.evratec.wlednativeandroid.service.api.ravewear.RavewearApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FirmwareRepository_Factory implements Factory<FirmwareRepository> {
  private final Provider<Context> appContextProvider;

  private final Provider<RavewearApi> ravewearApiProvider;

  private final Provider<DeviceApiFactory> deviceApiFactoryProvider;

  private FirmwareRepository_Factory(Provider<Context> appContextProvider,
      Provider<RavewearApi> ravewearApiProvider,
      Provider<DeviceApiFactory> deviceApiFactoryProvider) {
    this.appContextProvider = appContextProvider;
    this.ravewearApiProvider = ravewearApiProvider;
    this.deviceApiFactoryProvider = deviceApiFactoryProvider;
  }

  @Override
  public FirmwareRepository get() {
    // Providers are read in the constructor's argument order: context, Ravewear API, then device
    // API factory.
    return newInstance(appContextProvider.get(), ravewearApiProvider.get(), deviceApiFactoryProvider.get());
  }

  public static FirmwareRepository_Factory create(Provider<Context> appContextProvider,
      Provider<RavewearApi> ravewearApiProvider, Provider<DeviceApiFactory> deviceApiFactoryProvider) {
    return new FirmwareRepository_Factory(appContextProvider, ravewearApiProvider, deviceApiFactoryProvider);
  }

  public static FirmwareRepository newInstance(Context appContext, RavewearApi ravewearApi,
      DeviceApiFactory deviceApiFactory) {
    return new FirmwareRepository(appContext, ravewearApi, deviceApiFactory);
  }
}
