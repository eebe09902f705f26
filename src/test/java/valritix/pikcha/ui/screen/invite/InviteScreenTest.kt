/*
 * Checks the invite screen on TestBackend's fakes for a group that already exists. It shows the
 * invite code and the existing-group text. Sharing launches a chooser carrying the share text
 * built from the saved name and the invite. The later button navigates back. The assertions read
 * the started intents and recorded routes from ScreenHost.
 */
package valritix.pikcha.ui.screen.invite

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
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

@RunWith(AndroidJUnit4::class)
class InviteScreenTest {
    @get:Rule
    val host = ScreenHost()

    @Test
    fun showsCodeSharesItAndLater() = with(host) {
        val group = runBlocking {
            container.profileRepository.saveName("Маша").getOrThrow()
            container.groupRepository.createGroup("Дача").getOrThrow()
        }
        show({ InviteViewModel(group.id, false, container.groupRepository, container.profileRepository) }) { InviteScreen(viewModel = it) }
        // Waiting for the code first ensures the group has loaded before the immediate check on
        // the title text.
        await { shows(group.invite.code) }
        assertTrue(shows(text(R.string.invite_existing_group, "Дача")))

        click(R.string.invite_share)
        // started() yields the intent launched by the share click.
        val share = started()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(
            text(R.string.share_text, "Маша", group.invite.link, group.invite.code),
            share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT),
        )

        click(R.string.later)
        // Routes accumulate, and the later button should add a single back.
        awaitRoutes("back")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun fakes() = TestBackend.useFakes()
    }
}
