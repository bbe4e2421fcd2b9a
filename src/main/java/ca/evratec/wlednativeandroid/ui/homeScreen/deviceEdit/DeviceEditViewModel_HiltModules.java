/*
 * Lets Hilt's ViewModel factory build DeviceEditViewModel, with its repository injected. The binds
 * module files the instance under the class key in the ViewModel component's map. The key module
 * lists that same key in the activity-retained component's key set. Both entries are keyed by the
 * class, so they have to name it identically.
 */
package ca.evratec.wlednativeandroid.ui.homeScreen.deviceEdit;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DeviceEditViewModel_HiltModules {
  private DeviceEditViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts DeviceEditViewModel into the ViewModel map that Hilt's ViewModel factory reads, under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(DeviceEditViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(DeviceEditViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always returns true; the key in the key set is the meaningful part of this entry.
     */
    @Provides
    @IntoMap
    @LazyClassKey(DeviceEditViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
