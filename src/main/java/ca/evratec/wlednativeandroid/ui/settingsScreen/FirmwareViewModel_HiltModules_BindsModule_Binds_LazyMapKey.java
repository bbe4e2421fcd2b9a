/*
 * Records, as a string, the class name used as the lazy map key for BindsModule's binding.
 */
package ca.evratec.wlednativeandroid.ui.settingsScreen;

public final class FirmwareViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static FirmwareViewModel keepFieldType;

  public static String lazyClassKeyName = "ca.evratec.wlednativeandroid.ui.settingsScreen.FirmwareViewModel";
}
