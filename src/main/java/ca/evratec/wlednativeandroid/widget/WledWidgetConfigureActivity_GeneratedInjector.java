package ca.evratec.wlednativeandroid.widget;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Fills the injected fields of a WledWidgetConfigureActivity once its activity component exists.
 */
@OriginatingElement(
    topLevelClass = WledWidgetConfigureActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface WledWidgetConfigureActivity_GeneratedInjector {
  void injectWledWidgetConfigureActivity(WledWidgetConfigureActivity wledWidgetConfigureActivity);
}
