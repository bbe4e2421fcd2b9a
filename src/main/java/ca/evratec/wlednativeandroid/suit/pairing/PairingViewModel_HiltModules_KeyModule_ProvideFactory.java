package ca.evratec.wlednativeandroid.suit.pairing;

import dagger.internal.Factory;

/**
 * Holds no state, so one shared instance serves every caller, and get() always returns true.
 */
public final class PairingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Holder class: the single instance is created on first use and safely published by class
   * initialization.
   */
  public static PairingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PairingViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final PairingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PairingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
