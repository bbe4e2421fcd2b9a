/*
 * Declares the Dagger component tree Hilt uses for this application, with SingletonC as the root.
 * Each child component is reached only through a builder module that its parent lists, so the
 * chain runs from SingletonC to ActivityRetainedC and ServiceC, from ActivityRetainedC to
 * ActivityC and ViewModelC, from ActivityC to FragmentC and ViewC, and from FragmentC to
 * ViewWithFragmentC. Each component also implements injector and entry-point interfaces, which let
 * classes such as MainActivity, SuitStreamerService or WledWidget get their dependencies from the
 * matching level. A binding is visible in the component whose modules install it and in every
 * component below that one.
 */
package ca.evratec.wlednativeandroid;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import ca.evratec.wlednativeandroid.dev.DevOtaReceiver_GeneratedInjector;
import ca.evratec.wlednativeandroid.di.NetworkModule;
import ca.evratec.wlednativeandroid.service.controls.WledControlsService;
import ca.evratec.wlednativeandroid.service.firmware.worker.FirmwareUpdateWorker_HiltModule;
import ca.evratec.wlednativeandroid.suit.BuddyReattachManager;
import ca.evratec.wlednativeandroid.suit.PhotoMode;
import ca.evratec.wlednativeandroid.suit.SuitAutoWatchdog;
import ca.evratec.wlednativeandroid.suit.SuitStreamerService_GeneratedInjector;
import ca.evratec.wlednativeandroid.suit.SuitViewModel_HiltModules;
import ca.evratec.wlednativeandroid.suit.pairing.PairingViewModel_HiltModules;
import ca.evratec.wlednativeandroid.suit.radar.HiltWrapper_RadarDeps;
import ca.evratec.wlednativeandroid.ui.MainActivity_GeneratedInjector;
import ca.evratec.wlednativeandroid.ui.MainViewModel_HiltModules;
import ca.evratec.wlednativeandroid.ui.homeScreen.DeviceListDetailViewModel_HiltModules;
import ca.evratec.wlednativeandroid.ui.homeScreen.deviceAdd.DeviceAddViewModel_HiltModules;
import ca.evratec.wlednativeandroid.ui.homeScreen.deviceEdit.DeviceEditViewModel_HiltModules;
import ca.evratec.wlednativeandroid.ui.homeScreen.list.DeviceWebsocketListViewModel_HiltModules;
import ca.evratec.wlednativeandroid.ui.homeScreen.update.UpdateInstallingViewModel_HiltModules;
import ca.evratec.wlednativeandroid.ui.settingsScreen.FirmwareViewModel_HiltModules;
import ca.evratec.wlednativeandroid.ui.settingsScreen.SettingsViewModel_HiltModules;
import ca.evratec.wlednativeandroid.ui.theme.ThemeViewModel_HiltModules;
import ca.evratec.wlednativeandroid.widget.WledWidget;
import ca.evratec.wlednativeandroid.widget.WledWidgetConfigureActivity_GeneratedInjector;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/**
 * Serves only as a namespace for the nested component classes and builder modules, and holds no
 * state.
 */
public final class DevicesApplication_HiltComponents {
  /**
   * Private so the holder is never instantiated; only its nested types are used.
   */
  private DevicesApplication_HiltComponents() {
  }

  /**
   * Leaf component for views attached inside a fragment; it installs no modules, so it sees only
   * what FragmentC and its ancestors provide.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * Builder type a parent needs to create this subcomponent; it adds nothing to the Hilt builder
     * interface it extends, but each subcomponent needs one so that the parent's builder module
     * can bind it.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Fragment-level component; listing ViewWithFragmentCBuilderModule makes ViewWithFragmentC its
   * child, and the FragmentEntryPoint and builder entry point let fragments fetch view model
   * factories and build view components.
   */
  @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Leaf component for views attached directly to an activity; it is created through
   * ViewCBuilderModule, which ActivityC lists.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Holds one BindsModule per view model, eleven in all, plus the factory's own ViewModelModule;
   * these feed the view model map that HiltViewModelFactory reads through
   * ViewModelFactoriesEntryPoint, and the same eleven view models appear with a KeyModule in
   * ActivityRetainedC, so the two lists are kept in step.
   */
  @Subcomponent(
      modules = {
          DeviceAddViewModel_HiltModules.BindsModule.class,
          DeviceEditViewModel_HiltModules.BindsModule.class,
          DeviceListDetailViewModel_HiltModules.BindsModule.class,
          DeviceWebsocketListViewModel_HiltModules.BindsModule.class,
          FirmwareViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          PairingViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          SuitViewModel_HiltModules.BindsModule.class,
          ThemeViewModel_HiltModules.BindsModule.class,
          UpdateInstallingViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Activity component; its two builder modules make FragmentC and ViewC its children, and it
   * implements the injectors for MainActivity and WledWidgetConfigureActivity, so those two
   * activities receive their fields from this level.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector, WledWidgetConfigureActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Scoped with ActivityRetainedScoped, so its scoped bindings outlive a single activity instance
   * across configuration changes; it owns ActivityC and ViewModelC through their builder modules
   * and carries each view model's KeyModule, matching the eleven BindsModule entries in
   * ViewModelC.
   */
  @Subcomponent(
      modules = {
          DeviceAddViewModel_HiltModules.KeyModule.class,
          DeviceEditViewModel_HiltModules.KeyModule.class,
          DeviceListDetailViewModel_HiltModules.KeyModule.class,
          DeviceWebsocketListViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          FirmwareViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          PairingViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          SuitViewModel_HiltModules.KeyModule.class,
          ThemeViewModel_HiltModules.KeyModule.class,
          UpdateInstallingViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Service component that installs no modules of its own; SuitStreamerService is the one injector
   * target it implements, so that service's fields come from this level.
   */
  @Subcomponent
  public abstract static class ServiceC implements SuitStreamerService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Each builder module declares one child subcomponent and binds its Builder to the Hilt builder
   * interface, so component managers asking for the interface get this concrete builder; a parent
   * gains a child only by listing the matching module.
   */
  @dagger.Module(subcomponents = ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    /**
     * Binds the concrete Builder to the interface as a plain alias, with no provider method.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  @dagger.Module(subcomponents = FragmentC.class)
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @dagger.Module(subcomponents = ViewC.class)
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  @dagger.Module(subcomponents = ViewModelC.class)
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  @dagger.Module(subcomponents = ActivityC.class)
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Listed by SingletonC, so activity-retained components are created from the root.
   */
  @dagger.Module(subcomponents = ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Listed by SingletonC, so services are children of the root rather than of any activity.
   */
  @dagger.Module(subcomponents = ServiceC.class)
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Root component holding application-wide bindings from AppContainer, NetworkModule, the worker
   * modules and the application context. It implements the DevicesApplication and DevOtaReceiver
   * injectors, along with the Deps and entry-point interfaces that BuddyReattachManager,
   * PhotoMode, SuitAutoWatchdog, HiltWrapper_RadarDeps, WledControlsService and WledWidget use to
   * read singletons directly. Both the jakarta and javax Singleton annotations are applied, so
   * bindings scoped with either one are accepted here.
   */
  @Component(
      modules = {
          AppContainer.class,
          ApplicationContextModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          FirmwareUpdateWorker_HiltModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          NetworkModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements DevicesApplication_GeneratedInjector, DevOtaReceiver_GeneratedInjector, WledControlsService.ControlsEntryPoint, BuddyReattachManager.Deps, PhotoMode.Deps, SuitAutoWatchdog.Deps, HiltWrapper_RadarDeps, WledWidget.WidgetEntryPoint, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }
}
