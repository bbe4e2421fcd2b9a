/*
 * Holds the two Hilt modules that make SuitViewModel available to Hilt's view model lookup.
 * BindsModule puts the instance into the view model map, and KeyModule adds the same class key to
 * the key set.
 */
package ca.evratec.wlednativeandroid.suit;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SuitViewModel_HiltModules {
  private SuitViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Keyed by class, so Hilt can find this binding when a SuitViewModel is requested.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(SuitViewModel.class)
    public abstract ViewModel binds(SuitViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(SuitViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
