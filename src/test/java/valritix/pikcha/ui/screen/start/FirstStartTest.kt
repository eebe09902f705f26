/*
 * Follows a first launch with no profile on TestBackend's fakes. The start screen refuses an empty
 * name, then accepts a padded one and stores it trimmed. Home's invite action then creates a group
 * and opens the waiting screen, which launches a share chooser containing that group's invite
 * code. No screen is shown explicitly; the test starts by waiting for the start title.
 */
package valritix.pikcha.ui.screen.start

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import valritix.pikcha.R
import valritix.pikcha.TestBackend
import valritix.pikcha.ui.screen.ScreenHost

/** The app as started from the launcher, on its local fakes: no profile yet. */
@RunWith(AndroidJUnit4::class)
class FirstStartTest {
    @get:Rule
    val host = ScreenHost()

    @Test
    fun asksNameThenHomeThenInviteAFriendOpensWaitingWithShare() = with(host) {
        await { shows(text(R.string.start_title)) }
        click(R.string.start_continue)
        await { shows(text(R.string.start_name_required)) }

        type("  Маша ")
        click(R.string.start_continue)
        await { shows(text(R.string.home_empty_invite)) }
        assertEquals("Маша", runBlocking { container.profileRepository.profile.first()!!.name })

        // Home's "invite a friend": a new group, then its waiting screen, which shares the invite on open.
        click(R.string.home_empty_invite)
        // The overline is compared in upper case, the form the test expects the screen to display.
        await { shows(text(R.string.waiting_overline).uppercase()) }
        val group = runBlocking { container.groupRepository.groups.first().single() }
        // The chooser comes from opening the waiting screen, without any tap on a share button.
        val share = started()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!.contains(group.invite.code))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun fakes() = TestBackend.useFakes()
    }
}
