package ca.evratec.wlednativeandroid;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Fills the injected fields of the DevicesApplication once the singleton component exists.
 */
@OriginatingElement(
    topLevelClass = DevicesApplication.class
)
@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
public interface DevicesApplication_GeneratedInjector {
  void injectDevicesApplication(DevicesApplication devicesApplication);
}
