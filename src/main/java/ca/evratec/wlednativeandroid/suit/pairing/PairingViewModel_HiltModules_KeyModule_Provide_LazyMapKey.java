/*
 * Records, as a string, the class name used as the lazy map key for KeyModule's provide entry.
 */
package ca.evratec.wlednativeandroid.suit.pairing;

public final class PairingViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PairingViewModel keepFieldType;

  public static String lazyClassKeyName = "ca.evratec.wlednativeandroid.suit.pairing.PairingViewModel";
}
