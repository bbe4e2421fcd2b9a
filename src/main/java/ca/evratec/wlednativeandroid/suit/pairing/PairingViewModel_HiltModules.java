/*
 * Registers PairingViewModel with Hilt's view model support. BindsModule puts the instance into a
 * ViewModel map keyed lazily by its class. KeyModule adds that same class key to a key set.
 */
package ca.evratec.wlednativeandroid.suit.pairing;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PairingViewModel_HiltModules {
  private PairingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(PairingViewModel.class)
    public abstract ViewModel binds(PairingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(PairingViewModel.class)
    public static boolean provide() {
      // The value is a fixed marker, and each entry only records the class key.
      return true;
    }
  }
}
