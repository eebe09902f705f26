/*
 * Sets up one JSON configuration, a plain OkHttp client, and a DeviceSession built on that plain
 * client. It also builds a Retrofit instance whose client adds AuthInterceptor over the session,
 * and services are created from that Retrofit.
 */
package valritix.pikcha.data.api

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class ApiClient(context: Context, baseUrl: String) {
    val json = Json {
        // Response fields the app does not model are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Чистый OkHttp без device-auth; клиент Retrofit строится на его основе
     * с добавлением [AuthInterceptor].
     */
    val plainHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * The session gets the client that has no AuthInterceptor, so requests it makes through that
     * client are not intercepted.
     */
    val session = DeviceSession(context, baseUrl, json, plainHttpClient)

    private val retrofit = Retrofit.Builder()
        .baseUrl("$baseUrl/")
        .client(plainHttpClient.newBuilder().addInterceptor(AuthInterceptor(session)).build())
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    /** Создаёт реализацию API-интерфейса на общем Retrofit. */
    fun <T> create(service: Class<T>): T = retrofit.create(service)
}
