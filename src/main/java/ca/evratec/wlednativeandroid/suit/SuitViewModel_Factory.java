/*
 * Dagger Factory for SuitViewModel: create stores the DeviceRepository provider, and each get
 * reads it and builds a view model through newInstance, which calls the constructor directly.
 */
package ca.evratec.wlednativeandroid.suit;

import ca.evratec.wlednativeandroid.repository.DeviceRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SuitViewModel_Factory implements Factory<SuitViewModel> {
  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private SuitViewModel_Factory(Provider<DeviceRepository> deviceRepositoryProvider) {
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  @Override
  public SuitViewModel get() {
    // Nothing is cached here, so every call constructs another SuitViewModel.
    return newInstance(deviceRepositoryProvider.get());
  }

  public static SuitViewModel_Factory create(
      Provider<DeviceRepository> deviceRepositoryProvider) {
    return new SuitViewModel_Factory(deviceRepositoryProvider);
  }

  public static SuitViewModel newInstance(DeviceRepository deviceRepository) {
    return new SuitViewModel(deviceRepository);
  }
}
