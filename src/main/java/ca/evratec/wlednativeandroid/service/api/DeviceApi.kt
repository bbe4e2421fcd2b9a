package ca.evratec.wlednativeandroid.service.api

import ca.evratec.wlednativeandroid.model.wledapi.Info
import ca.evratec.wlednativeandroid.model.wledapi.JsonPost
import ca.evratec.wlednativeandroid.model.wledapi.State
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/** HTTP API of one light controller; paths are relative to [ca.evratec.wlednativeandroid.model.Device.deviceUrl]. */
interface DeviceApi {
    @GET("json/info")
    suspend fun getInfo(): Response<Info>

    @GET("json/state")
    suspend fun getState(): Response<State>

    /** Changes the state (e.g. on/off); the controller answers with its new state when asked to. */
    @POST("json/state")
    suspend fun postState(@Body jsonPost: JsonPost): Response<State>

    /** Uploads a firmware binary; the controller flashes it and reboots. */
    @Multipart
    @POST("update")
    suspend fun updateDevice(@Part binaryFile: MultipartBody.Part): Response<ResponseBody>
}
