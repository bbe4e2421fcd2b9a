/*
 * Builds SettingsViewModel instances for Dagger from a UserPreferencesRepository provider and a
 * DeviceFirstContactService provider. create stores both, and each get call reads them and passes
 * the values to newInstance, which calls the constructor.
 */
package ca.evratec.wlednativeandroid.ui.settingsScreen;

import ca.evratec.wlednativeandroid.repository.UserPreferencesRepository;
import ca.evratec.wlednativeandroid.service.DeviceFirstContactService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<UserPreferencesRepository> preferencesRepositoryProvider;

  private final Provider<DeviceFirstContactService> firstContactProvider;

  private SettingsViewModel_Factory(
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<DeviceFirstContactService> firstContactProvider) {
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
    this.firstContactProvider = firstContactProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Both providers are read on every call, so each call builds a new view model. If either
    // provider throws, construction stops before the constructor runs.
    return newInstance(preferencesRepositoryProvider.get(), firstContactProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<UserPreferencesRepository> preferencesRepositoryProvider,
      Provider<DeviceFirstContactService> firstContactProvider) {
    return new SettingsViewModel_Factory(preferencesRepositoryProvider, firstContactProvider);
  }

  /**
   * Static, so callers that already hold both dependencies can construct the view model directly.
   */
  public static SettingsViewModel newInstance(UserPreferencesRepository preferencesRepository,
      DeviceFirstContactService firstContact) {
    return new SettingsViewModel(preferencesRepository, firstContact);
  }
}
