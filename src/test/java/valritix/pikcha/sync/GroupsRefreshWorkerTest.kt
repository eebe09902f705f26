/*
 * Checks two things against the test backend. The first is the periodic refresh that app start
 * schedules, read from WorkManager as the unique work "groups-refresh-periodic". The second is one
 * direct run of GroupsRefreshWorker: the profile name is changed on the server after a group
 * exists, then the worker runs, and the group is read back from the repository's groups flow to
 * see the new name.
 */
package valritix.pikcha.sync

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import valritix.pikcha.PikchaApp
import valritix.pikcha.TestBackend

@RunWith(AndroidJUnit4::class)
class GroupsRefreshWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<PikchaApp>()

    /** Старт ставит периодическое обновление раз в 30 минут. */
    @Test
    fun startSchedulesPeriodicRefresh() {
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("groups-refresh-periodic").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // periodicityInfo is null for one-time work, so only a periodic request with an interval
        // of 1,800,000 ms passes this check.
        assertEquals(TimeUnit.MINUTES.toMillis(30), work.periodicityInfo?.repeatIntervalMillis)
    }

    /** Воркер подтягивает с сервера то, что изменилось (здесь — моё имя в группе), и сообщает успех. */
    @Test
    fun workerRefreshesGroups() = runBlocking {
        val c = app.container
        val groupId = c.groupRepository.createGroup("").getOrThrow().id
        c.profileRepository.saveName("Петя").getOrThrow()

        val result = TestListenableWorkerBuilder<GroupsRefreshWorker>(app).build().doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        // first() takes the flow's current list, and single fails unless exactly one group has
        // this id.
        assertEquals("Петя", c.groupRepository.groups.first().single { it.id == groupId }.me?.name)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestBackend.useServer()
        }
    }
}
