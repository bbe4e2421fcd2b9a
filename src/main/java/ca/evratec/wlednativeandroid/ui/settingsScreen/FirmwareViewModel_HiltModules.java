/*
 * Registers FirmwareViewModel with Hilt's view model support. BindsModule puts the instance into a
 * ViewModel map keyed lazily by its class. KeyModule adds that same class key to a key set.
 */
package ca.evratec.wlednativeandroid.ui.settingsScreen;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FirmwareViewModel_HiltModules {
  private FirmwareViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(FirmwareViewModel.class)
    public abstract ViewModel binds(FirmwareViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(FirmwareViewModel.class)
    public static boolean provide() {
      // The value is a fixed marker, and the entry only records the class key.
      return true;
    }
  }
}
