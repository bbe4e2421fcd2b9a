/*
 * Holds the class name used as the lazy map key for SuitViewModel's view model binding.
 */
package ca.evratec.wlednativeandroid.suit;

public final class SuitViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ca.evratec.wlednativeandroid.suit.SuitViewModel";

  static SuitViewModel keepFieldType;
}
