/*
 * Supplies a RavewearApi to Dagger by passing an OkHttpClient and a Moshi from their providers to
 * NetworkModule.INSTANCE.provideRavewearApi. get resolves both dependencies on every call, and the
 * static provideRavewearApi serves callers that already hold the two values.
 */
package ca.evratec.wlednativeandroid.di;

import ca.evratec.wlednativeandroid.service.api.ravewear.RavewearApi;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideRavewearApiFactory implements Factory<RavewearApi> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Moshi> moshiProvider;

  private NetworkModule_ProvideRavewearApiFactory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Moshi> moshiProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public RavewearApi get() {
    return provideRavewearApi(okHttpClientProvider.get(), moshiProvider.get());
  }

  public static NetworkModule_ProvideRavewearApiFactory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    return new NetworkModule_ProvideRavewearApiFactory(okHttpClientProvider, moshiProvider);
  }

  public static RavewearApi provideRavewearApi(OkHttpClient okHttpClient, Moshi moshi) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // callers never receive null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRavewearApi(okHttpClient, moshi));
  }
}
