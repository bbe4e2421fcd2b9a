/*
 * Registers FirmwareUpdateWorker's assisted factory in Hilt's map of worker factories.
 */
package ca.evratec.wlednativeandroid.service.firmware.worker;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface FirmwareUpdateWorker_HiltModule {
  /**
   * The map key is the worker's fully qualified class name, so the worker can be found by that
   * name.
   */
  @Binds
  @IntoMap
  @StringKey("ca.evratec.wlednativeandroid.service.firmware.worker.FirmwareUpdateWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(FirmwareUpdateWorker_AssistedFactory factory);
}
