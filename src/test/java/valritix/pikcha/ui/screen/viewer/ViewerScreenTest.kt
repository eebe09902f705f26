/*
 * Tests the picture viewer on TestBackend's fakes. A group is created with one sent, captioned
 * picture, and a ViewerViewModel is shown for a picture id. Saving is checked through the insert
 * statements that Robolectric's content resolver records. An unknown id sends the screen back. A
 * saver built as for Android 9 needs storage permission, which is first denied and then granted.
 * The saver defaults to the container's, but a test can pass its own.
 */
package valritix.pikcha.ui.screen.viewer

import android.Manifest
import android.os.Build
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import valritix.pikcha.R
import valritix.pikcha.TestBackend
import valritix.pikcha.data.ServerReposTest
import valritix.pikcha.data.group.MediaStorePictureSaver
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.LocalImage
import valritix.pikcha.domain.group.repo.PictureSaver
import valritix.pikcha.ui.screen.ScreenHost

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerScreenTest {
    @get:Rule
    val host = ScreenHost()

    /**
     * A name is saved first so the picture has a sender name to show; the group is read back after
     * the send so that its picture is set.
     */
    private fun groupWithPicture(): Group = with(host) {
        runBlocking {
            container.profileRepository.saveName("Маша").getOrThrow()
            val g = container.groupRepository.createGroup("Дача").getOrThrow()
            container.groupRepository.sendPicture(g.id, LocalImage(ServerReposTest.redBluePicture(app), caption = "Закат")).getOrThrow()
            container.groupRepository.group(g.id).first()!!
        }
    }

    private fun view(group: Group, pictureId: String, saver: PictureSaver = host.container.pictureSaver) = with(host) {
        show({ ViewerViewModel(group.id, pictureId, container.groupRepository, container.pictureHistoryRepository, saver) }) { ViewerScreen(viewModel = it) }
    }

    private fun download() = host.compose.onNodeWithContentDescription(host.text(R.string.save)).performClick()

    /**
     * Display names of every image inserted into MediaStore through the app's content resolver.
     */
    private fun galleryNames() = shadowOf(host.app.contentResolver).insertStatements
        .map { it.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME) }

    @Test
    fun showsPictureAndSavesItToTheGallery() = with(host) {
        val group = groupWithPicture()
        // The group's current picture is the one just sent.
        view(group, group.picture!!.id)
        await { shows("Закат") }
        assertTrue(shows("Дача"))
        // The sender's name may sit inside a longer label, hence the substring match.
        assertTrue(compose.onAllNodesWithText("Маша", substring = true).fetchSemanticsNodes().isNotEmpty())
        download()
        awaitMessage(R.string.viewer_saved)
        // There must be one insert, with a file name starting with pikcha_.
        assertTrue(galleryNames().single().startsWith("pikcha_"))
    }

    @Test
    fun unknownPictureGoesBack() = with(host) {
        // An id the group does not have sends the screen back with the not-found message.
        view(groupWithPicture(), "nope")
        awaitRoutes("back")
        awaitMessage(R.string.viewer_not_found)
    }

    @Test
    fun storagePermissionAskedWhereTheSaverNeedsIt() = with(host) {
        // Android 9 and older: the saver writes to the shared folder itself.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT reads as 28 only while the saver is constructed and is restored in finally, even
        // if construction throws, so the saver takes its Android 9 path while the rest of the test
        // runs at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val saver = try { MediaStorePictureSaver(app) } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
        val group = groupWithPicture()
        view(group, group.picture!!.id, saver)
        await { shows("Закат") }

        download()
        // The save asks for write permission, and denying it gives the failure message.
        denyPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        awaitMessage(R.string.viewer_save_failed)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        download()
        awaitMessage(R.string.viewer_saved)
        // Only the second save, made with permission granted, inserted a gallery entry.
        assertEquals(1, galleryNames().size)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun fakes() = TestBackend.useFakes()
    }
}
