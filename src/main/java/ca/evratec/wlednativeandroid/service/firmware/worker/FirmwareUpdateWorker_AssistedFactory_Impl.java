/*
 * Implements the worker assisted factory by passing each create call to
 * FirmwareUpdateWorker_Factory. That factory adds the injected dependencies to the runtime Context
 * and WorkerParameters.
 */
package ca.evratec.wlednativeandroid.service.firmware.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class FirmwareUpdateWorker_AssistedFactory_Impl implements FirmwareUpdateWorker_AssistedFactory {
  private final FirmwareUpdateWorker_Factory delegateFactory;

  FirmwareUpdateWorker_AssistedFactory_Impl(FirmwareUpdateWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public FirmwareUpdateWorker create(Context arg0, WorkerParameters arg1) {
    // arg0 is the Context and arg1 the WorkerParameters, passed in that order to the delegate's
    // get.
    return delegateFactory.get(arg0, arg1);
  }

  /**
   * Both static methods wrap a single new implementation in an InstanceFactory, so every lookup
   * returns that same object; they differ only in the Provider type they return.
   */
  public static Provider<FirmwareUpdateWorker_AssistedFactory> create(
      FirmwareUpdateWorker_Factory delegateFactory) {
    return InstanceFactory.create(new FirmwareUpdateWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<FirmwareUpdateWorker_AssistedFactory> createFactoryProvider(
      FirmwareUpdateWorker_Factory delegateFactory) {
    return InstanceFactory.create(new FirmwareUpdateWorker_AssistedFactory_Impl(delegateFactory));
  }
}
