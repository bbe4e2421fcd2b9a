/*
 * Records, as a string, the class name used as the lazy map key for BindsModule's binding.
 */
package ca.evratec.wlednativeandroid.suit.pairing;

public final class PairingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PairingViewModel keepFieldType;

  public static String lazyClassKeyName = "ca.evratec.wlednativeandroid.suit.pairing.PairingViewModel";
}
