/*
 * Moves the process lifecycle by hand between CREATED and STARTED and watches what the server
 * records for this member. me() reads the current member entry from the groups flow. seenSince
 * refreshes from the server and compares lastSeenAt with a time taken just before the transition.
 */
package valritix.pikcha.sync

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import valritix.pikcha.PikchaApp
import valritix.pikcha.TestBackend
import valritix.pikcha.TestBackend.eventually

@RunWith(AndroidJUnit4::class)
class PresenceTest {
    private val app = ApplicationProvider.getApplicationContext<PikchaApp>()

    /** Выход приложения на передний план и уход в фон отмечают меня на сервере; передний план ещё и обновляет группы. */
    @Test
    fun foregroundAndBackgroundMarkMeSeen() {
        val groups = app.container.groupRepository
        runBlocking { groups.refresh() }
        val groupId = runBlocking { groups.createGroup("").getOrThrow() }.id
        runBlocking { app.container.profileRepository.saveName("Петя").getOrThrow() }
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Starting from CREATED means that the next assignment to STARTED counts as a move to the
        // foreground.
        process.currentState = Lifecycle.State.CREATED
        fun me() = runBlocking { groups.groups.first() }.single { it.id == groupId }.me!!
        // A missing lastSeenAt counts as 0, which is below any real timestamp, so the check stays
        // false until the server records a visit.
        fun seenSince(time: Long) = runBlocking { groups.refresh() }.let { (me().lastSeenAt ?: 0) >= time }

        val beforeStart = System.currentTimeMillis()
        process.currentState = Lifecycle.State.STARTED
        // Новое имя приходит только с обновлением из onStart.
        eventually { me().name == "Петя" }
        eventually { seenSince(beforeStart) }

        // The 2 ms pause makes beforeStop later than the time recorded on start. Without it, both
        // could fall in the same millisecond, and the stop check could pass on the start's mark
        // alone.
        Thread.sleep(2)
        val beforeStop = System.currentTimeMillis()
        process.currentState = Lifecycle.State.CREATED
        eventually { seenSince(beforeStop) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestBackend.useServer()
        }
    }
}
