/*
 * Holds the class name key that links SuitViewModel's key-set entry to its view model binding.
 */
package ca.evratec.wlednativeandroid.suit;

public final class SuitViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ca.evratec.wlednativeandroid.suit.SuitViewModel";

  static SuitViewModel keepFieldType;
}
