package valritix.pikcha

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import pikcha.server.PikchaServer

/** Выбор бэкенда для тестов: вызывать в companion @BeforeClass, до того как Robolectric создаст PikchaApp. */
object TestBackend {
    /** Сервер этой JVM (для проверок того, что API приложения прочитать не может). */
    val server by lazy { PikchaServer(0) }
    private val baseUrl by lazy { server.start() }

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
