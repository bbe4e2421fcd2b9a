/*
 * A Dagger module in the singleton component that supplies the app-wide database, device DAO,
 * preferences store, HTTP client and JSON parser. Its providers are static, so Dagger calls them
 * without an instance of the class. Other code builds on these: NetworkModule turns the HTTP
 * client and Moshi into the firmware API, and DeviceRepository reads and writes devices through
 * the DAO.
 */
package ca.evratec.wlednativeandroid;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.PreferenceDataStoreFactory;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.PreferenceDataStoreFile;
import androidx.room.Room;

import ca.evratec.wlednativeandroid.repository.DeviceDao;
import ca.evratec.wlednativeandroid.repository.DevicesDatabase;

import com.squareup.moshi.Moshi;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.qualifiers.ApplicationContext;
import dagger.hilt.components.SingletonComponent;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;

/**
 * The app-wide objects that no class builds itself: the database, the preferences store and the
 * shared HTTP client and JSON parser.
 */
@Module
@InstallIn(SingletonComponent.class)
public final class AppContainer {
  private AppContainer() {
  }

  /**
   * Scoped as a singleton so every injection shares one Room database. Its schema version and
   * migrations come from the annotation on DevicesDatabase.
   */
  @Provides
  @Singleton
  public static DevicesDatabase provideDevicesDatabase(@ApplicationContext Context context) {
    return Room.databaseBuilder(context, DevicesDatabase.class, "devices_database").build();
  }

  @Provides
  public static DeviceDao provideDeviceDao(DevicesDatabase database) {
    return database.deviceDao();
  }

  /**
   * DataStore allows only one active instance per file, so this provider must stay a singleton.
   * The factory calls the lambda to get the user_preferences file.
   */
  @Provides
  @Singleton
  public static DataStore<Preferences> providePreferencesDataStore(@ApplicationContext Context context) {
    return PreferenceDataStoreFactory.INSTANCE.create(
        () -> PreferenceDataStoreFile.preferencesDataStoreFile(context, "user_preferences"));
  }

  /**
   * A connection attempt fails after 10 seconds, and a read that receives nothing fails after 30
   * seconds.
   */
  @Provides
  @Singleton
  public static OkHttpClient provideOkHttpClient() {
    return new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build();
  }

  @Provides
  @Singleton
  public static Moshi provideMoshi() {
    return new Moshi.Builder().build();
  }
}
