/*
 * Runs GroupsRefreshWorker directly through TestListenableWorkerBuilder, without WorkManager
 * scheduling. The API url system property points at a closed local port for the whole class, and
 * the worker must answer Result.retry(), not failure. The property is restored after the class.
 */
package valritix.pikcha.sync

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import valritix.pikcha.PikchaApp

@RunWith(AndroidJUnit4::class)
class GroupsRefreshWorkerOfflineTest {

    /** Сервер недоступен: три попытки не удались — воркер просит повтор. */
    @Test
    fun unreachableServerAsksForRetry() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<PikchaApp>()

        val result = TestListenableWorkerBuilder<GroupsRefreshWorker>(app).build().doWork()

        assertEquals(ListenableWorker.Result.retry(), result)
    }

    companion object {
        /**
         * Holds the property's earlier value. setProperty returns null when the property had no
         * value, and restore then clears it instead of setting it.
         */
        private var saved: String? = null

        @BeforeClass
        @JvmStatic
        fun deadServer() {
            // Порт, на котором никто не слушает.
            saved = System.setProperty("pikcha.api.url", "http://127.0.0.1:1")
        }

        @AfterClass
        @JvmStatic
        fun restore() {
            saved?.let { System.setProperty("pikcha.api.url", it) } ?: System.clearProperty("pikcha.api.url")
        }
    }
}
