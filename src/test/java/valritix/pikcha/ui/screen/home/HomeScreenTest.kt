/*
 * Exercises the jobs of the home screen through MainActivity, with the app on TestBackend's server
 * and other people modelled as Friend values. Each test seeds state through the app's repositories
 * or through a Friend, launches with startApp, and drives the UI with the shared tap and wait
 * helpers. It then checks either the UI or the group as the Friend reads it. The covered jobs are
 * seeing an approval after pull-to-refresh, cancelling a pending join, the menu's links and
 * screens, sharing an invite from the empty state, and asking for notification permission on the
 * first launch only.
 */
package valritix.pikcha.ui.screen.home

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.espresso.Espresso.pressBack
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import valritix.pikcha.Friend
import valritix.pikcha.R
import valritix.pikcha.TestBackend

/** The home screen's jobs, with the app pointed at the replacement server. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The group repository of the app container, used to seed and read groups outside the UI.
     */
    private val groups = app.container.groupRepository

    /** I asked to join Аня's group "Дача"; returns the group's id on the server. */
    private fun pendingRequest(owner: Friend): String {
        // The owner creates the group first so that its invite code exists for the request below.
        val theirs = owner.createGroup("Дача")
        runBlocking {
            // A name is saved before requesting, matching the join screen, which refuses a request
            // without one.
            app.container.profileRepository.saveName("Миша").getOrThrow()
            groups.requestJoin(theirs.getJSONObject("invite").getString("code")).getOrThrow()
        }
        // The approve path needs the group's server id, not the invite code.
        return theirs.getString("id")
    }

    @Test
    fun pullToRefreshShowsTheApproval() {
        val owner = Friend("Аня")
        val id = pendingRequest(owner)
        startApp()
        compose.waitForText(str(R.string.home_pending_status, "Аня"))
        // The owner's first group holds the only join request, the one pendingRequest made, and
        // its id completes the approve path.
        val request = owner.groups().getJSONObject(0).getJSONArray("joinRequests").getJSONObject(0).getString("id")
        owner.send("POST", "/groups/$id/join-requests/$request/approve")
        // The approval happens on the server without the app taking part, so the test pulls to
        // refresh to make home fetch it.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.waitForText(str(R.string.home_approved, "Дача"))
        // After the approval message, the group itself shows on home under its name.
        compose.waitForText("Дача")
    }

    @Test
    fun cancelMyPendingRequest() {
        val owner = Friend("Аня")
        pendingRequest(owner)
        startApp()
        // tap clicks the first clickable node with the cancel label, here the pending request's
        // button.
        compose.tap(str(R.string.cancel))
        compose.waitForText(str(R.string.home_request_cancelled))
        compose.waitGone(str(R.string.home_pending_status, "Аня"))
        // Read through the owner, the group must have no join requests left on the server.
        assertEquals(0, owner.groups().getJSONObject(0).getJSONArray("joinRequests").length())
    }

    @Test
    fun menuAndScreensOpenedFromHome() {
        // A group is created so that home has one to open at the end of the test.
        runBlocking { groups.createGroup("Дом").getOrThrow() }
        startApp()
        compose.tap(str(R.string.home_menu))
        compose.tap(str(R.string.home_privacy))
        // Privacy and terms both end on the same unavailable-link message.
        compose.waitForText(str(R.string.home_link_unavailable))
        compose.tap(str(R.string.home_menu))
        compose.tap(str(R.string.home_terms))
        compose.waitForText(str(R.string.home_link_unavailable))
        // Each entry opens its screen; back returns home.
        val opened = listOf(
            R.string.home_account to str(R.string.profile_title),
            R.string.home_create to str(R.string.create_title),
            R.string.home_change to str(R.string.picker_title),
            R.string.home_widget_install to str(R.string.widget_install),
        )
        // Each pass taps an entry, waits for its screen's title, goes back, and waits for the menu
        // label, so that the next tap starts from home.
        for ((entry, title) in opened) {
            compose.tap(str(entry))
            compose.waitForText(title)
            pressBack()
            compose.waitForText(str(R.string.home_menu))
        }
        // Tapping the group's name opens its screen, which is recognised by the rename entry.
        compose.tap("Дом")
        compose.waitForText(str(R.string.group_rename))
    }

    @Test
    fun inviteAFriendFromTheEmptyState() {
        startApp()
        compose.tap(str(R.string.home_empty_invite))
        compose.waitForText(str(R.string.waiting_invite_more))
        // single() fails the test if the invite made no group or more than one.
        val group = runBlocking { groups.groups.first() }.single()
        // The share is launched as a chooser whose EXTRA_INTENT holds the actual text;
        // nextStartedActivity consumes the launch, and !! fails the test if the extra is missing.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The expected text is built from the same resource, using startApp's default name and the
        // stored group's invite link and code.
        assertEquals(str(R.string.share_text, "Миша", group.invite.link, group.invite.code), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun notificationPermissionAskedOnce() {
        // Two launches happen in one test; the request is expected from the first launch only.
        val first = startApp()
        compose.waitForText(str(R.string.home_empty_invite))
        first.onActivity {
            // POST_NOTIFICATIONS must be among the permissions of the last request the first
            // activity made.
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        // Closing the first scenario before launching again means the check below looks only at
        // the new activity.
        first.close()
        val second = startApp()
        compose.waitForText(str(R.string.home_empty_invite))
        // null means the second activity made no permission request at all.
        second.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestBackend.useServer()
        }
    }
}
