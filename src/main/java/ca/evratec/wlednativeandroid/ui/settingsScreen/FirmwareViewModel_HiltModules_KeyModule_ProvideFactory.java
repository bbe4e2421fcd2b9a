/*
 * Wraps KeyModule.provide as a stateless Factory of Boolean. create returns one shared instance,
 * and get boxes whatever provide returns.
 */
package ca.evratec.wlednativeandroid.ui.settingsScreen;

import dagger.internal.Factory;

public final class FirmwareViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FirmwareViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FirmwareViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized on the first create call, so INSTANCE is built once and only
   * when first needed.
   */
  private static final class InstanceHolder {
    static final FirmwareViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FirmwareViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
