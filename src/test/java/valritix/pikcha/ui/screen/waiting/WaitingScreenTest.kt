/*
 * Drives the waiting screen shown after a group is created, with the app wired to the server
 * backend chosen once for the class. A helper creates a group, renders the screen for it and waits
 * until the invite code is visible. One test covers sharing, copying the code and the three
 * navigation steps. The other has two outside users join by code, and the owner approves one and
 * rejects the other.
 */
package valritix.pikcha.ui.screen.waiting

import android.content.ClipboardManager
import android.content.Intent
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
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.ui.navigation.Routes
import valritix.pikcha.ui.screen.ScreenHost

/** The waiting screen after "invite a friend", against the replacement server. */
@RunWith(AndroidJUnit4::class)
class WaitingScreenTest {
    @get:Rule
    val host = ScreenHost()

    /**
     * Returns the created group so tests can read its id and invite code. shareOnOpen goes
     * straight to the screen, and the first test expects a chooser to start as soon as the screen
     * opens.
     */
    private fun open(shareOnOpen: Boolean): Group = with(host) {
        // The refresh after creating keeps the app's own start-up refresh from dropping the new group.
        val group = runBlocking { container.groupRepository.createGroup("").getOrThrow().also { container.groupRepository.refresh() } }
        show({ WaitingViewModel(group.id, container.groupRepository, container.profileRepository, container.widgetBindingRepository) }) { WaitingScreen(viewModel = it, shareOnOpen = shareOnOpen) }
        await { shows(group.invite.code) }
        group
    }

    @Test
    fun sharesOnOpenInvitesMoreCopiesCodeStepsAndFinish() = with(host) {
        val group = open(shareOnOpen = true)
        // The first chooser comes from opening with shareOnOpen, the second from the invite-more
        // button.
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        click(R.string.waiting_invite_more)
        assertEquals(Intent.ACTION_CHOOSER, started().action)

        click(group.invite.code)
        awaitMessage(R.string.code_copied, group.invite.code)
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(group.invite.code, clip.getItemAt(0).text.toString())

        click(R.string.waiting_step_photo_todo)
        click(R.string.waiting_step_widget_todo)
        click(R.string.waiting_go_to_app)
        // Routes are checked in the order of the three clicks: picker, widget, then the finish
        // route.
        awaitRoutes(Routes.picker(group.id), Routes.widget(group.id), "clear:home")
    }

    @Test
    fun approveAndRejectRequests() = with(host) {
        val group = open(shareOnOpen = false)
        val code = group.invite.code
        Friend("Петя").send("POST", "/invites/$code/join")
        // The join request reaches the repository only on this refresh, which gives the approve
        // button a request to act on.
        runBlocking { container.groupRepository.refresh().getOrThrow() }
        click(R.string.request_approve)
        awaitMessage(R.string.waiting_joined_one, "Петя")
        await { shows(text(R.string.waiting_open_group)) }

        // The code is read again from the repository, so the second join uses the invite the group
        // holds now rather than the one captured at the start.
        val newCode = runBlocking { container.groupRepository.group(group.id).first()!!.invite.code }
        Friend("Вова").send("POST", "/invites/$newCode/join")
        runBlocking { container.groupRepository.refresh().getOrThrow() }
        click(R.string.request_reject)
        awaitMessage(R.string.request_rejected)
        val members = runBlocking { container.groupRepository.group(group.id).first()!!.members }
        // Besides the owner, only the approved friend is a member; the rejected one never became
        // one.
        assertEquals(listOf("Петя"), members.filter { !it.isMe }.map { it.name })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // Runs once before any test in the class, so both tests share the same backend choice.
            TestBackend.useServer()
        }
    }
}
