package ca.evratec.wlednativeandroid.dev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of DevOtaReceiver: injects its fields from the application's component on the first
 * broadcast, so the subclass must call super.onReceive first.
 */
public abstract class Hilt_DevOtaReceiver extends BroadcastReceiver {
  private volatile boolean injected = false;

  private final Object injectedLock = new Object();

  @CallSuper
  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
  }

  protected void inject(Context context) {
    if (!injected) {
      synchronized (injectedLock) {
        if (!injected) {
          ((DevOtaReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context)).injectDevOtaReceiver(UnsafeCasts.<DevOtaReceiver>unsafeCast(this));
          injected = true;
        }
      }
    }
  }
}
