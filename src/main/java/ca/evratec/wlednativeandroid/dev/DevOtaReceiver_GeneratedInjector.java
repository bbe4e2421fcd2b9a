/*
 * Declares one method that hands a DevOtaReceiver over for dependency injection.
 */
package ca.evratec.wlednativeandroid.dev;

public interface DevOtaReceiver_GeneratedInjector {
  void injectDevOtaReceiver(DevOtaReceiver devOtaReceiver);
}
