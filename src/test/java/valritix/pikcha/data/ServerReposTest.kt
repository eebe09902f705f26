/*
 * Runs group, picture and profile jobs through AppContainer against a PikchaServer on a free port
 * of this JVM; server() sets pikcha.api.url to it before Robolectric creates the app. Friend acts
 * as another device through plain HTTP, so a test can check that what others do reaches the app
 * only after a refresh. Most tests call start() first, so the repository's own first refresh
 * cannot land over what the test does. Native graphics mode gives real pixels when pictures are
 * drawn, encoded and decoded.
 */
package valritix.pikcha.data

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import valritix.pikcha.Friend
import valritix.pikcha.PikchaApp
import valritix.pikcha.TestBackend
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupError
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.LocalImage
import valritix.pikcha.domain.group.model.PictureEdit

/** Group, picture and profile jobs through AppContainer's repositories against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerReposTest {

    private val app = ApplicationProvider.getApplicationContext<PikchaApp>()
    private val container = app.container
    private val groups = container.groupRepository

    /** The mirror's first refresh, started by the repository itself, is over before a test acts. */
    private fun start() = runBlocking { groups.refresh().getOrThrow() }

    /**
     * Reads the group's current value; the !! throws if the group is gone, so call it only for
     * groups expected to exist.
     */
    private suspend fun group(id: String): Group = groups.group(id).first()!!

    @Test
    fun createRenameResetInviteAndLeave() = runBlocking {
        start()
        // usesServer shows that the url chose the server repositories, not the fakes.
        assertTrue(container.usesServer)
        val g = groups.createGroup("  Дом ").getOrThrow()
        assertEquals("Дом", g.name)
        assertTrue(g.amOwner)
        groups.renameGroup(g.id, "Дача").getOrThrow()
        assertEquals("Дача", group(g.id).name)
        val invite = groups.resetInvite(g.id).getOrThrow()
        assertNotEquals(g.invite.code, invite.code)
        // The new invite replaces the old one in the mirrored group, with no refresh in between.
        assertEquals(invite, group(g.id).invite)
        groups.leaveGroup(g.id).getOrThrow()
        assertTrue(groups.groups.first().none { it.id == g.id })
    }

    @Test
    fun refreshShowsWhatOthersDid() = runBlocking {
        start()
        val g = groups.createGroup("Дом").getOrThrow()
        // The link's last path segment is the token; Friend joins straight on the server, so only
        // the refresh below brings Петя into the app.
        Friend("Петя").send("POST", "/links/${g.invite.link.substringAfterLast('/')}/join")
        groups.refresh().getOrThrow()
        // isMe leaves out the app's own member entry.
        assertEquals(listOf("Петя"), group(g.id).members.filter { !it.isMe }.map { it.name })
    }

    @Test
    fun joinByCodeThenCancel() = runBlocking {
        start()
        val owner = Friend("Аня")
        val code = owner.createGroup().getJSONObject("invite").getString("code")
        assertEquals("Аня", groups.findInvite(code).getOrThrow().ownerName)
        val g = groups.requestJoin(code).getOrThrow()
        assertEquals(GroupStatus.Pending, g.status)
        // A pending request already shows as the only group in the list, equal to the value
        // returned.
        assertEquals(g, groups.groups.first().single())
        groups.cancelJoinRequest(g.id).getOrThrow()
        assertTrue(groups.groups.first().isEmpty())
        // After the cancel the owner's group lists no join requests; optJSONArray gives null when
        // the field is missing, counted as 0.
        assertEquals(0, owner.groups().getJSONObject(0).optJSONArray("joinRequests")?.length() ?: 0)
    }

    @Test
    fun joinByLink() = runBlocking {
        start()
        val link = Friend("Аня").createGroup().getJSONObject("invite").getString("link")
        val token = Uri.parse(link).lastPathSegment!!
        assertEquals("Аня", groups.findLink(token).getOrThrow().ownerName)
        val g = groups.joinByLink(token).getOrThrow()
        assertEquals(GroupStatus.Active, g.status)
        assertEquals("Аня", g.owner!!.name)
    }

    @Test
    fun approveRejectAndRemoveMember() = runBlocking {
        start()
        val g = groups.createGroup("Дом").getOrThrow()
        Friend("Петя").send("POST", "/invites/${g.invite.code}/join")
        Friend("Вова").send("POST", "/invites/${g.invite.code}/join")
        groups.refresh().getOrThrow()
        // sortedBy on a Boolean puts false first, so Петя (name != "Петя" is false) comes first
        // and Вова second, whatever order the server used.
        val (petya, vova) = group(g.id).joinRequests.sortedBy { it.name != "Петя" }
        groups.approveJoinRequest(g.id, petya.id).getOrThrow()
        groups.rejectJoinRequest(g.id, vova.id).getOrThrow()
        val after = group(g.id)
        assertTrue(after.joinRequests.isEmpty())
        val member = after.members.single { !it.isMe }
        assertEquals("Петя", member.name)
        groups.removeMember(g.id, member.id).getOrThrow()
        // Only the app's own member is left.
        assertEquals(listOf(true), group(g.id).members.map { it.isMe })
    }

    @Test
    fun sendReactHistoryAndSave() = runBlocking {
        start()
        val g = groups.createGroup("Дом").getOrThrow()
        // Zoomed twice, turned over and shifted right by one unit: the crop sees the left (red)
        // half only if all three are applied.
        val edit = PictureEdit(
            rotation = 180f, zoom = 2f, offsetX = 1f,
            cropLeft = 2.2f, cropTop = -0.3f, cropRight = 2.8f, cropBottom = 0.3f,
        )
        groups.sendPicture(g.id, LocalImage(redBluePicture(app), edit, " Привет, мир ")).getOrThrow()
        val picture = group(g.id).picture!!
        assertEquals("Привет, мир", picture.caption)
        // The picture's url points to a local cached file.
        assertTrue(picture.url.startsWith("file:"))
        val cached = File(Uri.parse(picture.url).path!!)
        val jpeg = cached.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The sent picture comes back as a 60x60 JPEG; JPEG shifts colours slightly, so the centre
        // pixel is checked with thresholds (red above 200, blue below 60) rather than for exact
        // red.
        assertEquals(60 to 60, jpeg.width to jpeg.height)
        val center = jpeg.getPixel(30, 30)
        assertTrue(Color.red(center) > 200 && Color.blue(center) < 60)

        groups.react(g.id, "🔥").getOrThrow()
        val me = group(g.id).me!!
        // The reaction is keyed by the app's own member id; reacting with null removes it.
        assertEquals(listOf(me.id to "🔥"), group(g.id).picture!!.reactions.map { it.memberId to it.emoji })
        groups.react(g.id, null).getOrThrow()
        assertTrue(group(g.id).picture!!.reactions.isEmpty())

        // The history holds exactly this picture.
        assertEquals(listOf(picture.id), container.pictureHistoryRepository.history(g.id).first().map { it.id })

        container.pictureSaver.save(picture).getOrThrow()
        val gallery = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The first row is taken as the saved copy, which holds only while the gallery has no
        // other images.
        val saved = app.contentResolver.query(gallery, arrayOf(MediaStore.Images.Media._ID), null, null, null)!!
            .use { it.moveToFirst(); ContentUris.withAppendedId(gallery, it.getLong(0)) }
        val copy = app.contentResolver.openInputStream(saved)!!.use { it.readBytes() }
        // The saved copy must equal the cached file byte for byte.
        assertTrue(cached.readBytes().contentEquals(copy))
    }

    @Test
    fun profileNameAndVkSignIn() = runBlocking {
        val profiles = container.profileRepository
        profiles.saveName("  Маша ").getOrThrow()
        assertEquals("Маша", profiles.profile.first()!!.name)
        assertFalse(profiles.profile.first()!!.vkLinked)
        // The session token kept in the api_session prefs; signing in with VK must replace it.
        val before = sessionToken()
        profiles.signInWithVk("vk:42").getOrThrow()
        assertTrue(profiles.profile.first()!!.vkLinked)
        assertNotEquals(before, sessionToken())
    }

    @Test
    fun serverErrorsBecomeGroupErrors() = runBlocking {
        start()
        val mine = groups.createGroup("Дом").getOrThrow()
        // Joining one's own group maps to OwnInvite, and an unknown code maps to InviteNotFound.
        assertTrue(groups.requestJoin(mine.invite.code).exceptionOrNull() is GroupError.OwnInvite)
        assertTrue(groups.findInvite("ZZZZ-ZZZZ").exceptionOrNull() is GroupError.InviteNotFound)
        // Removed from a group by its owner: the next action on it refreshes it away.
        val owner = Friend("Аня")
        val theirs = owner.createGroup()
        val joined = groups.joinByLink(theirs.getJSONObject("invite").getString("link").substringAfterLast('/')).getOrThrow()
        // The owner removes the app's member on the server; the app finds out only on its next
        // action, when rename fails with GroupNotFound and the group drops from the list.
        owner.send("DELETE", "/groups/${joined.id}/members/${joined.me!!.id}", body = null)
        assertTrue(groups.renameGroup(joined.id, "x").exceptionOrNull() is GroupError.GroupNotFound)
        assertEquals(listOf(mine.id), groups.groups.first().map { it.id })
        // A picture that can't be decoded fails locally, without flagging the app offline.
        val text = File(app.cacheDir, "note.jpg").apply { writeText("not a picture") }
        // Text saved under a .jpg name, so only decoding can tell it is not a picture.
        val error = groups.sendPicture(mine.id, LocalImage(Uri.fromFile(text).toString())).exceptionOrNull()
        assertTrue(error is GroupError.PictureUnreadable)
        assertFalse(groups.isOffline.first())
    }

    @Test
    fun rejectedTokenIsReminted() = runBlocking {
        start()
        // commit() writes at once, so the stale token is in place before the refresh; the refresh
        // must still succeed, with a new token stored.
        app.getSharedPreferences("api_session", Context.MODE_PRIVATE).edit().putString("token", "stale").commit()
        groups.refresh().getOrThrow()
        assertNotEquals("stale", sessionToken())
    }

    /**
     * Reads the same prefs file and key that hold the app's session token.
     */
    private fun sessionToken() = app.getSharedPreferences("api_session", Context.MODE_PRIVATE).getString("token", null)

    /** Another device using the server the way the app does. */
    companion object {

        @BeforeClass
        @JvmStatic
        fun server() {
            // Must run before Robolectric creates PikchaApp, so the container starts pointed at
            // the server.
            TestBackend.useServer()
        }

        /** 200x100: the left half red, the right half blue. */
        fun redBluePicture(context: Context): String {
            // A blue background with a red rectangle over x 0 to 100 of 200: the left half red,
            // the right half blue.
            val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(Color.BLUE)
                drawRect(0f, 0f, 100f, 100f, Paint().apply { color = Color.RED })
            }
            val file = File(context.cacheDir, "picked.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return Uri.fromFile(file).toString()
        }
    }
}
