/*
 * The application extends this class so that it owns the dependency graph. componentManager holds
 * a supplier that builds the singleton component, and generatedComponent hands that component to
 * whoever asks for it. onCreate runs the single injection of the application's fields.
 */
package ca.evratec.wlednativeandroid;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of DevicesApplication: builds the singleton component on first use and injects the
 * application in onCreate, before the subclass's own onCreate body runs.
 */
public abstract class Hilt_DevicesApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // The application itself is wrapped as the context module. That is what @ApplicationContext
      // parameters, such as those in AppContainer, receive.
      return DaggerDevicesApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_DevicesApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      // The flag is set before injecting, so a second call does nothing, even one made during
      // injection.
      injected = true;
      ((DevicesApplication_GeneratedInjector) generatedComponent()).injectDevicesApplication(UnsafeCasts.<DevicesApplication>unsafeCast(this));
    }
  }
}
