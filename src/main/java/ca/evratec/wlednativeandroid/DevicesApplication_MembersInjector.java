/*
 * Fills DevicesApplication's workerFactory and userPreferences fields from two Dagger providers.
 * create wraps the providers, and injectMembers calls get() on each one at injection time, then
 * assigns the results through the static inject methods, worker factory first. Those static
 * methods can also be called alone to set a single field.
 */
package ca.evratec.wlednativeandroid;

import androidx.hilt.work.HiltWorkerFactory;

import ca.evratec.wlednativeandroid.repository.UserPreferencesRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class DevicesApplication_MembersInjector implements MembersInjector<DevicesApplication> {
  // Kept as a provider rather than a value, so each injectMembers call asks it again; whether that
  // returns the same instance depends on the binding's scope.
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<UserPreferencesRepository> userPreferencesProvider;

  private DevicesApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<UserPreferencesRepository> userPreferencesProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  // Overwrites both fields on every call, so injecting the same instance twice replaces the
  // earlier values.
  @Override
  public void injectMembers(DevicesApplication instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectUserPreferences(instance, userPreferencesProvider.get());
  }

  public static MembersInjector<DevicesApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<UserPreferencesRepository> userPreferencesProvider) {
    return new DevicesApplication_MembersInjector(workerFactoryProvider, userPreferencesProvider);
  }

  public static void injectWorkerFactory(DevicesApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectUserPreferences(DevicesApplication instance,
      UserPreferencesRepository userPreferences) {
    instance.userPreferences = userPreferences;
  }
}
