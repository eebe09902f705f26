/*
 * Drives the join screen through a JoinViewModel built for a JoinTarget, either a code or a link,
 * against TestBackend's server, where a Friend creates the group being joined. Results are read
 * from ScreenHost's recorded routes and messages and from the app's own group and profile
 * repositories. JoinNetworkTest points the app at an address where nothing in the class starts a
 * server, to reach the network-error path.
 */
package valritix.pikcha.ui.screen.join

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import valritix.pikcha.R
import valritix.pikcha.Friend
import valritix.pikcha.TestBackend
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.ui.screen.ScreenHost

/** Joining a friend's group on the replacement server, by code and by link. */
@RunWith(AndroidJUnit4::class)
class JoinScreenTest {
    @get:Rule
    val host = ScreenHost()

    /**
     * Each call shows a fresh screen with a new view model, so one test can join twice while
     * routes keep accumulating.
     */
    private fun join(target: JoinTarget) {
        host.show({ JoinViewModel(target, host.container.groupRepository, host.container.profileRepository) }) { JoinScreen(viewModel = it) }
    }

    /**
     * single() requires exactly one locally stored group after the join.
     */
    private fun myGroup() = runBlocking { host.container.groupRepository.groups.first().single() }

    @Test
    fun requestByCodeWithMyName() = with(host) {
        val code = Friend("Аня").createGroup().getJSONObject("invite").getString("code")
        join(JoinTarget.Code(code))
        await { shows(text(R.string.join_title, "Аня")) }
        click(R.string.join_request)
        // Asking without a saved name gives the name-required message, filled in with the owner's
        // name.
        awaitMessage(R.string.join_name_required, "Аня")

        type("Маша")
        click(R.string.join_request)
        // A successful request clears the stack to home before the sent message shows, and the
        // typed name is saved to the profile, as checked below.
        awaitRoutes("clear:home")
        awaitMessage(R.string.join_sent)
        // A request by code stays pending until the owner acts.
        assertEquals(GroupStatus.Pending, myGroup().status)
        assertEquals("Маша", runBlocking { container.profileRepository.profile.first()!!.name })
    }

    @Test
    fun joinByLinkOpensTheGroup() = with(host) {
        val link = Friend("Аня").createGroup().getJSONObject("invite").getString("link")
        // Only the last path segment of the link is passed as the target.
        join(JoinTarget.Link(Uri.parse(link).lastPathSegment!!))
        await { shows(text(R.string.join_link_hint)) }
        type("Маша")
        click(R.string.join_link_button)
        // Two routes are expected, so the test waits for both before comparing the whole list.
        await { routes.size == 2 }
        val group = myGroup()
        assertEquals(listOf("clear:home", "group/${group.id}"), routes)
        // Joining by link makes the group active at once, unlike the pending request by code.
        assertEquals(GroupStatus.Active, group.status)
        awaitMessage(R.string.join_link_done)
    }

    @Test
    fun unknownCodeAndOwnInviteGoBack() = with(host) {
        // A code the server does not know sends the screen back with the not-found message.
        join(JoinTarget.Code("ZZZZ-9999"))
        awaitRoutes("back")
        awaitMessage(R.string.code_not_found)

        val mine = runBlocking { container.groupRepository.createGroup("Дом").getOrThrow() }
        join(JoinTarget.Code(mine.invite.code))
        // The first join already recorded one back, so the refused own code makes the list two
        // long.
        awaitRoutes("back", "back")
        // Using my own group's code is refused with its own message.
        awaitMessage(R.string.code_own)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestBackend.useServer()
        }
    }
}

/** No server reachable: the join screen goes back with the network message. */
@RunWith(AndroidJUnit4::class)
class JoinNetworkTest {
    @get:Rule
    val host = ScreenHost()

    @Test
    fun networkErrorGoesBack() = with(host) {
        show({ JoinViewModel(JoinTarget.Code("ABCD-2345"), container.groupRepository, container.profileRepository) }) { JoinScreen(viewModel = it) }
        awaitRoutes("back")
        awaitMessage(R.string.error_network)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun deadServer() {
            // No server is started for this address in this class, so the code lookup fails and
            // the screen should go back with the network message.
            System.setProperty("pikcha.api.url", "http://127.0.0.1:9")
        }
    }
}
