package valritix.pikcha

import android.os.Looper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import pikcha.server.PikchaServer

/** Выбор бэкенда для тестов: вызывать в companion @BeforeClass, до того как Robolectric создаст PikchaApp. */
object TestBackend {
    /** Сервер этой JVM (для проверок того, что API приложения прочитать не может). */
    val server by lazy { PikchaServer(0) }
    /** Адрес этого сервера. */
    val baseUrl by lazy { server.start() }

    /** Поднимает один PikchaServer на JVM (свободный порт) и направляет на него приложение. */
    fun useServer(): String = baseUrl.also { System.setProperty("pikcha.api.url", it) }

    /** Приложение без сервера, на локальных фейках. */
    fun useFakes() {
        System.setProperty("pikcha.api.url", "")
    }

    /** Ждёт (до [timeoutMs], прокручивая главный поток) выполнения [condition] из фоновой работы приложения. */
    fun eventually(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("condition not met in $timeoutMs ms", condition())
    }
}

/** Another device on the replacement server, calling it the way the app does. */
class Friend(name: String) {
    private val token = JSONObject(send("POST", "/auth/device", "{}", auth = false)).getString("token")

    init {
        send("PUT", "/me", JSONObject().put("name", name).toString())
    }

    fun createGroup(name: String = "Их") = JSONObject(send("POST", "/groups", JSONObject().put("name", name).toString()))

    fun groups() = JSONArray(send("GET", "/groups", body = null))

    fun send(method: String, path: String, body: String? = "{}", auth: Boolean = true): String {
        val request = Request.Builder().url(TestBackend.baseUrl + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        if (auth) request.header("Authorization", "Bearer $token")
        http.newCall(request.build()).execute().use { response ->
            check(response.isSuccessful) { "$method $path: HTTP ${response.code}" }
            return response.body.string()
        }
    }

    private companion object {
        val http = OkHttpClient()
    }
}
