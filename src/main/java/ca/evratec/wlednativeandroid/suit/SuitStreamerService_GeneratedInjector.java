/*
 * Hilt's entry point for injecting fields into a SuitStreamerService instance.
 */
package ca.evratec.wlednativeandroid.suit;

public interface SuitStreamerService_GeneratedInjector {
  void injectSuitStreamerService(SuitStreamerService suitStreamerService);
}
