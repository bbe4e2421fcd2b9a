/*
 * Records, as a string, the class name used as the lazy map key for KeyModule's provide entry.
 */
package ca.evratec.wlednativeandroid.ui.settingsScreen;

public final class FirmwareViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static FirmwareViewModel keepFieldType;

  public static String lazyClassKeyName = "ca.evratec.wlednativeandroid.ui.settingsScreen.FirmwareViewModel";
}
