/*
 * Supplies SuitViewModel's key-set boolean by forwarding to KeyModule.provide.
 */
package ca.evratec.wlednativeandroid.suit;

import dagger.internal.Factory;

public final class SuitViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SuitViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns one shared instance held in a nested class, which Java initialises on first access,
    // so no explicit locking is needed.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SuitViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SuitViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SuitViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
