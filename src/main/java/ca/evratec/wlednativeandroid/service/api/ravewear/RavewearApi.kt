package ca.evratec.wlednativeandroid.service.api.ravewear

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface RavewearApi {
    /**
     * The path is relative, so it resolves against the Retrofit instance's base URL.
     */
    @GET("firmware/latest.json")
    suspend fun getLatestManifest(): Response<RavewearManifest>

    // Streaming download of the binary; caller passes an absolute URL.
    @Streaming
    @GET
    suspend fun downloadBinary(@Url absoluteUrl: String): Response<ResponseBody>
}
