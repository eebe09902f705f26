/*
 * Exercises the group screen against the test backend on a 400 by 1600 dp screen. create makes a
 * group through the repository, optionally with a captioned picture. open starts the app on home,
 * taps the group by name and waits for the rename control as the sign that the screen is up. Other
 * people act through Friend requests to the server, so the app sees their changes only after a
 * refresh or a pull. Results are read back through group(id), which gives null once the group is
 * gone.
 */
package valritix.pikcha.ui.screen.group

import android.Manifest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import valritix.pikcha.MainActivity
import valritix.pikcha.R
import valritix.pikcha.Friend
import valritix.pikcha.TestBackend
import valritix.pikcha.data.ServerReposTest
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.LocalImage
import valritix.pikcha.ui.common.memberLastSeen
import valritix.pikcha.ui.screen.home.app
import valritix.pikcha.ui.screen.home.group
import valritix.pikcha.ui.screen.home.startApp
import valritix.pikcha.ui.screen.home.str
import valritix.pikcha.ui.screen.home.tap
import valritix.pikcha.ui.screen.home.waitForText
import valritix.pikcha.ui.screen.home.waitGone

/** The group screen's jobs against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class GroupScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val groups = app.container.groupRepository

    /**
     * runBlocking lets both calls finish before returning, and getOrThrow turns a failed creation
     * or upload into a test failure. The Group returned is the value from createGroup, and the
     * upload's result is not kept.
     */
    private fun create(withPicture: Boolean = false): Group = runBlocking {
        val g = groups.createGroup("Дом").getOrThrow()
        if (withPicture) groups.sendPicture(g.id, LocalImage(ServerReposTest.redBluePicture(app), caption = "Закат")).getOrThrow()
        g
    }

    private fun open(name: String = "Дом"): ActivityScenario<MainActivity> = startApp().also {
        compose.tap(name)
        compose.waitForText(str(R.string.group_rename))
    }

    /** Confirms the dialog showing [text]; its button repeats the label of the control that opened it. */
    private fun confirm(label: String, text: String) {
        compose.waitForText(text)
        // Requiring the label, a click action and a dialog ancestor together picks the dialog's
        // button over the screen control that has the same text.
        compose.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun viewMembersAndPictureThenRefreshForRequests() {
        val g = create(withPicture = true)
        // The link's last path segment is the token for the links join call. Posting to /me/seen
        // gives Аня a lastSeenAt, so her member row shows a last-seen text.
        Friend("Аня").apply { send("POST", "/links/${g.invite.link.substringAfterLast('/')}/join"); send("POST", "/me/seen") }
        // The refresh pulls Аня's join and visit into the repository before the screen opens.
        runBlocking { groups.refresh().getOrThrow() }
        open()
        compose.waitForText("«Закат»", substring = true)
        val anya = group(g.id)!!.members.single { !it.isMe }
        compose.waitForText("Аня")
        // The expected text comes from the same memberLastSeen formatter applied to the stored
        // timestamp, so it matches however long ago the visit was.
        compose.waitForText(app.resources.memberLastSeen(anya.lastSeenAt!!))
        Friend("Петя").send("POST", "/invites/${g.invite.code}/join")
        // Петя's request is sent after the screen loaded, so it shows only after the swipe down on
        // the scrolling content pulls from the server.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.waitForText(str(R.string.request_title, "Петя"))
    }

    @Test
    fun renameThenRemoveTheName() {
        val g = create()
        open()
        compose.tap(str(R.string.group_rename))
        compose.onNode(hasSetTextAction()).performTextReplacement("Дача")
        compose.tap(str(R.string.save))
        compose.waitForText(str(R.string.group_name_saved))
        assertEquals("Дача", group(g.id)!!.name)
        compose.tap(str(R.string.group_rename))
        // A single space as the name must clear it: the stored name becomes "" and the title falls
        // back to the only-you text.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ")
        compose.tap(str(R.string.save))
        compose.waitForText(str(R.string.group_name_removed))
        compose.waitForText(str(R.string.group_title_only_you))
        assertEquals("", group(g.id)!!.name)
    }

    @Test
    fun reactAndUnreact() {
        val g = create(withPicture = true)
        open()
        // Tapping the bare emoji adds a reaction, shown as the emoji with a count of 1. Tapping
        // that chip again removes it, and the chip disappears.
        compose.tap("🔥")
        compose.waitForText("🔥 1")
        assertEquals(listOf("🔥"), group(g.id)!!.picture!!.reactions.map { it.emoji })
        compose.tap("🔥 1")
        compose.waitGone("🔥 1")
        assertTrue(group(g.id)!!.picture!!.reactions.isEmpty())
    }

    @Test
    fun approveRejectAndRemoveAMember() {
        val g = create()
        Friend("Петя").send("POST", "/invites/${g.invite.code}/join")
        Friend("Вова").send("POST", "/invites/${g.invite.code}/join")
        runBlocking { groups.refresh().getOrThrow() }
        open()
        val petya = group(g.id)!!.joinRequests.single { it.name == "Петя" }
        // The approve buttons follow the order of joinRequests, so Петя's index in that list picks
        // his button whatever order the server returns.
        compose.onAllNodes(hasText(str(R.string.request_approve)) and hasClickAction())[
            group(g.id)!!.joinRequests.indexOf(petya)
        ].performClick()
        compose.waitForText(str(R.string.waiting_joined_one, "Петя"))
        // After the approval, only Вова's request is left, so the single reject button is his.
        compose.tap(str(R.string.request_reject))
        compose.waitForText(str(R.string.request_rejected))
        assertEquals(listOf("Петя"), group(g.id)!!.members.filter { !it.isMe }.map { it.name })
        // Петя is now the only other member, so there is one remove control to tap.
        compose.tap(str(R.string.group_remove_member))
        confirm(str(R.string.group_remove_member), str(R.string.group_remove_member_text, "Петя"))
        compose.waitForText(str(R.string.group_member_removed, "Петя"))
        assertEquals(1, group(g.id)!!.members.size)
    }

    @Test
    fun newInviteCodeThenLeave() {
        val g = create()
        open()
        compose.tap(str(R.string.group_leave))
        // Cancel must close the leave dialog without leaving, and waitGone checks that its text is
        // gone.
        compose.tap(str(R.string.cancel))
        compose.waitGone(str(R.string.group_leave_text))
        compose.tap(str(R.string.group_reset_invite))
        confirm(str(R.string.group_reset_invite), str(R.string.group_reset_invite_text))
        // An empty argument gives the start of the new-code message, matched as a substring before
        // the new code is known.
        compose.waitForText(str(R.string.group_reset_new_code, ""), substring = true)
        assertNotEquals(g.invite.code, group(g.id)!!.invite.code)
        compose.waitForText(str(R.string.group_reset_new_code, group(g.id)!!.invite.code))
        compose.tap(str(R.string.group_leave))
        confirm(str(R.string.group_leave), str(R.string.group_leave_text))
        compose.waitForText(str(R.string.group_left, "Дом"))
        compose.waitForText(str(R.string.home_empty_invite))
        assertNull(group(g.id))
    }

    @Test
    fun opensPictureEditorHistoryWidgetAndInvite() {
        create(withPicture = true)
        val scenario = open()
        val screens = listOf(
            str(R.string.picture_description, "Дом") to str(R.string.save),
            str(R.string.home_change) to str(R.string.picker_title),
            str(R.string.history_title) to str(R.string.history_title),
            str(R.string.home_widget_title) to str(R.string.widget_install),
            str(R.string.waiting_invite_more) to str(R.string.invite_title),
            // The camera button opens the picker straight on the camera, which asks for it.
            str(R.string.picker_shoot) to null,
        )
        for ((control, shown) in screens) {
            compose.tap(control)
            // Waiting for the rename control to vanish proves that the tap left the group screen,
            // even for the camera entry, which has no text to wait for.
            compose.waitGone(str(R.string.group_rename))
            if (shown != null) compose.waitForText(shown)
            pressBack()
            compose.waitForText(str(R.string.group_rename))
        }
        // The camera entry's effect is checked after the loop, through the last permission the
        // activity requested.
        scenario.onActivity {
            assertTrue(Manifest.permission.CAMERA in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
    }

    @Test
    fun removedMemberSeesTheErrorAndLeavesTheScreen() {
        val owner = Friend("Аня")
        val theirs = owner.createGroup("Дача")
        val joined = runBlocking {
            // Joining by link as this user gives a group that Аня owns, so the owner controls must
            // be missing.
            groups.joinByLink(theirs.getJSONObject("invite").getString("link").substringAfterLast('/')).getOrThrow()
        }
        open("Дача")
        // Not the owner: no owner controls.
        assertTrue(compose.onAllNodes(hasContentDescription(str(R.string.group_remove_member))).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodes(hasText(str(R.string.group_reset_invite))).fetchSemanticsNodes().isEmpty())
        // Аня removes this user on the server. The app is not told, and the rename that follows is
        // the request that meets the error.
        owner.send("DELETE", "/groups/${joined.id}/members/${joined.me!!.id}")
        compose.tap(str(R.string.group_rename))
        compose.onNode(hasSetTextAction()).performTextReplacement("Моя")
        compose.tap(str(R.string.save))
        compose.waitForText(str(R.string.error_generic), substring = true)
        // After the error the app drops the group, and home shows its empty invite state because
        // this was the user's only group.
        compose.waitForText(str(R.string.home_empty_invite))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestBackend.useServer()
        }
    }
}
