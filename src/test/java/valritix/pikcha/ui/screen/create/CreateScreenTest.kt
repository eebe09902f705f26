/*
 * On the local fakes, creates a group from home with the name left blank, then checks the stored
 * group, the share intent from the invite screen and where back leads. The share text is rebuilt
 * from share_text with a name, the group's link and its code, so changing those arguments or their
 * order breaks the equality.
 */
package valritix.pikcha.ui.screen.create

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.espresso.Espresso.pressBack
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import valritix.pikcha.R
import valritix.pikcha.TestBackend
import valritix.pikcha.ui.screen.home.app
import valritix.pikcha.ui.screen.home.startApp
import valritix.pikcha.ui.screen.home.str
import valritix.pikcha.ui.screen.home.tap
import valritix.pikcha.ui.screen.home.waitForText

/** Creating a group on the local fakes. */
@RunWith(RobolectricTestRunner::class)
class CreateScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun blankNameCreatesAGroupAndOpensItsInvite() {
        startApp()
        compose.tap(str(R.string.home_create))
        compose.waitForText(str(R.string.create_title))
        compose.tap(str(R.string.create_submit))
        compose.waitForText(str(R.string.invite_new_group))
        // single fails unless the fakes hold exactly one group, so the test needs empty fakes at
        // the start.
        val group = runBlocking { app.container.groupRepository.groups.first() }.single()
        assertEquals("", group.name)
        compose.tap(str(R.string.invite_share))
        // The started activity wraps the share intent in EXTRA_INTENT, as a chooser does. The
        // overload of getParcelableExtra that takes a class needs API 33 or later.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // This test never sets "Миша", so the equality depends on the profile name that the fakes
        // start with.
        assertEquals(str(R.string.share_text, "Миша", group.invite.link, group.invite.code), share.getStringExtra(Intent.EXTRA_TEXT))
        // The create screen was replaced, so back leads home.
        pressBack()
        compose.waitForText(str(R.string.home_menu))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun fakes() = TestBackend.useFakes()
    }
}
