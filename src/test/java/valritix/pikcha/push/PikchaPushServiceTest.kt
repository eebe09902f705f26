/*
 * Drives a PikchaPushService that Robolectric builds and creates, and checks its callbacks against
 * the test backend, WorkManager and the captured log. The token test first creates a group, so
 * that the server has a member id for this user, and then reads the stored push token under that
 * id. The message test looks up the unique work named "groups-refresh-now" and the log tag
 * "PikchaPush".
 */
package valritix.pikcha.push

import android.util.Log
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import valritix.pikcha.PikchaApp
import valritix.pikcha.TestBackend
import valritix.pikcha.TestBackend.eventually
import valritix.pikcha.sync.GroupsRefreshWorker

@RunWith(AndroidJUnit4::class)
class PikchaPushServiceTest {
    private val app = ApplicationProvider.getApplicationContext<PikchaApp>()
    private val service = Robolectric.buildService(PikchaPushService::class.java).create().get()

    /** Старт отдаёт серверу токен этой установки, onNewToken — новый. */
    @Test
    fun tokenReachesServer() {
        // Creating a group gives this user a member entry, and its id is the key under which the
        // server's push token is read.
        val myId = runBlocking { app.container.groupRepository.createGroup("").getOrThrow() }.me!!.id
        var installToken: String? = null
        RuStorePushClient.getToken().addOnSuccessListener { installToken = it }
        // The token arrives through an asynchronous listener, so both the listener's value and the
        // server's copy are polled until they agree.
        eventually { installToken != null && TestBackend.server.pushToken(myId) == installToken }

        service.onNewToken("rotated-token")
        eventually { TestBackend.server.pushToken(myId) == "rotated-token" }
    }

    /** Пуш ставит в очередь немедленное обновление групп; ошибки клиента только пишутся в лог. */
    @Test
    fun messageRefreshesGroupsAndErrorsAreLogged() {
        service.onMessageReceived(RemoteMessage(messageId = "m1"))
        // single() fails if the message enqueued no work under that unique name, or more than one
        // item.
        val now = WorkManager.getInstance(app).getWorkInfosForUniqueWork("groups-refresh-now").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, now.state)
        assertTrue(GroupsRefreshWorker::class.java.name in now.tags)

        service.onError(listOf(RuStorePushClientException("no token")))
        // Only a WARN entry whose throwable carries the exception's message counts, and other
        // lines under the tag are ignored.
        assertTrue(ShadowLog.getLogsForTag("PikchaPush").any { it.type == Log.WARN && it.throwable?.message == "no token" })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestBackend.useServer()
        }
    }
}
