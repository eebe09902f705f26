/*
 * Checks the app's notification setup right after start. The "pictures" channel must already
 * exist. shouldAskPermission must answer true, then false once markPermissionAsked has run, so the
 * test needs app storage where the prompt was never marked.
 */
package valritix.pikcha.push

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import valritix.pikcha.PikchaApp
import valritix.pikcha.TestBackend

@RunWith(AndroidJUnit4::class)
class PikchaNotificationsTest {
    private val app = ApplicationProvider.getApplicationContext<PikchaApp>()

    /** Канал «pictures» создан при старте; разрешение на уведомления спрашиваем один раз. */
    @Test
    fun channelCreatedAndPermissionAskedOnce() {
        // getNotificationChannel gives null for an unknown channel id, so this assertion proves
        // that the app created the channel before any test code ran.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("pictures"))

        assertTrue(PikchaNotifications.shouldAskPermission(app))
        PikchaNotifications.markPermissionAsked(app)
        assertFalse(PikchaNotifications.shouldAskPermission(app))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestBackend.useServer()
        }
    }
}
