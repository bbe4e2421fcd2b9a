/*
 * Assisted factory that Hilt's WorkManager support uses to build FirmwareUpdateWorker from a
 * runtime Context and WorkerParameters.
 */
package ca.evratec.wlednativeandroid.service.firmware.worker;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface FirmwareUpdateWorker_AssistedFactory extends WorkerAssistedFactory<FirmwareUpdateWorker> {
}
