/*
 * Runs group and profile jobs on the local fakes, which AppContainer picks when pikcha.api.url is
 * empty; fakes() sets it before Robolectric creates the application. Each test takes the
 * repositories from the application's container and checks every step through their flows.
 */
package valritix.pikcha.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import valritix.pikcha.PikchaApp
import valritix.pikcha.TestBackend
import valritix.pikcha.data.group.FakeGroupRepository
import valritix.pikcha.domain.group.model.GroupError
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.LocalImage

/** The same jobs without a server: AppContainer joins the local fakes. */
@RunWith(RobolectricTestRunner::class)
class LocalReposTest {

    /**
     * These fields are read when JUnit builds the test instance, after the application exists, so
     * the empty url is already in effect.
     */
    private val app = ApplicationProvider.getApplicationContext<PikchaApp>()
    private val container = app.container
    private val groups = container.groupRepository

    @Test
    fun ownGroupJobs() = runBlocking {
        // The repository's type shows that the empty url chose the fakes.
        assertTrue(groups is FakeGroupRepository)
        // The name is stored trimmed: " Маша " is read back as "Маша"; the group name and the
        // caption are trimmed the same way.
        container.profileRepository.saveName(" Маша ").getOrThrow()
        assertEquals("Маша", container.profileRepository.profile.first()!!.name)
        val g = groups.createGroup(" Дом ").getOrThrow()
        assertEquals("Маша", g.me!!.name)
        groups.renameGroup(g.id, "Дача").getOrThrow()
        assertNotEquals(g.invite, groups.resetInvite(g.id).getOrThrow())

        val picked = ServerReposTest.redBluePicture(app)
        groups.sendPicture(g.id, LocalImage(picked, caption = "  Привет ")).getOrThrow()
        val picture = groups.group(g.id).first()!!.picture!!
        assertEquals("Привет" to "Маша", picture.caption to picture.authorName)
        // The fake's picture url names a file whose bytes equal the picked file's.
        assertTrue(File(Uri.parse(picture.url).path!!).readBytes().contentEquals(File(Uri.parse(picked).path!!).readBytes()))
        groups.react(g.id, "🔥").getOrThrow()
        assertEquals(listOf("🔥"), groups.group(g.id).first()!!.picture!!.reactions.map { it.emoji })
        // A file uri that was never written: sending it must fail with PictureUnreadable.
        val missing = LocalImage(Uri.fromFile(File(app.cacheDir, "gone.jpg")).toString())
        assertTrue(groups.sendPicture(g.id, missing).exceptionOrNull() is GroupError.PictureUnreadable)

        assertEquals("Дача", groups.group(g.id).first()!!.name)
        groups.leaveGroup(g.id).getOrThrow()
        assertTrue(groups.groups.first().isEmpty())
        // None of these local jobs may set the offline flag.
        assertFalse(groups.isOffline.first())
    }

    @Test
    fun joinJobs() = runBlocking {
        val mine = groups.createGroup("Дом").getOrThrow()
        // The own code is recognised even in lowercase.
        assertTrue(groups.findInvite(mine.invite.code.lowercase()).exceptionOrNull() is GroupError.OwnInvite)
        assertTrue(groups.findInvite("ABC").exceptionOrNull() is GroupError.InviteNotFound)
        // "abcd 2345" comes back as "ABCD-2345", upper-cased with a dash for the space, and the
        // group starts as Pending.
        val pending = groups.requestJoin("abcd 2345").getOrThrow()
        assertEquals(GroupStatus.Pending to "ABCD-2345", pending.status to pending.invite.code)
        groups.cancelJoinRequest(pending.id).getOrThrow()
        val byLink = groups.joinByLink("token").getOrThrow()
        assertEquals(GroupStatus.Active, byLink.status)
        // Removing the owner leaves one member, and the list keeps the order in which the groups
        // were made.
        groups.removeMember(byLink.id, byLink.owner!!.id).getOrThrow()
        assertEquals(listOf(mine.id, byLink.id), groups.groups.first().map { it.id })
        assertEquals(1, groups.group(byLink.id).first()!!.members.size)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun fakes() = TestBackend.useFakes()
    }
}
