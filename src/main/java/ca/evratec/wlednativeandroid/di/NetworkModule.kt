package ca.evratec.wlednativeandroid.di

import ca.evratec.wlednativeandroid.service.api.ravewear.RavewearApi
import com.squareup.moshi.Moshi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /**
     * Base URL of the firmware server (`firmware/latest.json` and the binaries it names); must end
     * in `/`. Its real address is not part of this source tree: runs and tests set it before the
     * graph is built.
     */
    @Volatile
    var firmwareBaseUrl: String = "https://firmware.invalid/"

    @Provides
    @Singleton
    fun provideRavewearApi(okHttpClient: OkHttpClient, moshi: Moshi): RavewearApi =
        Retrofit.Builder()
            .baseUrl(firmwareBaseUrl)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(RavewearApi::class.java)
}
