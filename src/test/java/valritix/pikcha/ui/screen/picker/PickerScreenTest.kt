/*
 * Tests the picker screen in ScreenHost, with the system photo picker and camera answered by
 * feeding results to the host activity through Robolectric. open creates a group through the fakes
 * and shows a PickerViewModel for it, starting either at the gallery or at the camera. The tests
 * then follow crop, zoom, rotation, caption and the selected picture through the view model's
 * state. Native graphics mode is on so the picture can be decoded and drawn, and the screen size
 * is fixed. Sends are checked against the stored group or the uploader's results flow.
 */
package valritix.pikcha.ui.screen.picker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.core.content.FileProvider
import androidx.lifecycle.SavedStateHandle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import valritix.pikcha.R
import valritix.pikcha.TestBackend
import valritix.pikcha.data.ServerReposTest
import valritix.pikcha.domain.group.PictureUploader
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupError
import valritix.pikcha.domain.group.model.PictureEdit
import valritix.pikcha.ui.screen.ScreenHost

/** The picker with the device's gallery and camera answered the way the system answers them. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h900dp")
class PickerScreenTest {
    @get:Rule
    val host = ScreenHost()

    /**
     * Set by open and read afterwards; reading it before open throws the lateinit error.
     */
    private lateinit var group: Group
    private lateinit var vm: PickerViewModel

    /**
     * Must run first in every test, since it assigns group and vm, which the other helpers and the
     * edit getter rely on.
     */
    private fun open(startsWithCamera: Boolean) = with(host) {
        group = runBlocking { container.groupRepository.createGroup("Дача").getOrThrow() }
        // A new, empty SavedStateHandle means nothing is restored, and the container's uploader
        // carries the send.
        vm = show({ PickerViewModel(group.id, startsWithCamera, SavedStateHandle(), container.groupRepository, container.pictureUploader) }) {
            PickerScreen(viewModel = it)
        }
    }

    /** FileProvider keeps its roots in a static cache, while each Robolectric test has its own data dir. */
    @Before
    fun freshFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /**
     * Delivers a result for the given launched intent to the host activity, as the system does
     * when the picker or camera closes.
     */
    private fun answer(intent: Intent, result: Int, data: Intent? = null) = shadowOf(host.activity).receiveResult(intent, result, data)

    /**
     * Throws until a picture has loaded and edit exists, so it is only used after the wait for a
     * non-null edit.
     */
    private val edit get() = vm.state.value.edit!!

    @Test
    fun galleryEditCaptionAndSend() = with(host) {
        open(startsWithCamera = false)
        // Opening without the camera launches the system photo picker straight away, with no tap
        // needed.
        val pick = started()
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.action)
        // The picture file made by ServerReposTest is returned as the picked item.
        answer(pick, Activity.RESULT_OK, Intent().setData(Uri.parse(ServerReposTest.redBluePicture(app))))
        await { vm.state.value.edit != null }

        // Crop by a corner and by an edge, then pan/zoom with two fingers.
        val frame = compose.onNodeWithContentDescription(text(R.string.picture_description, "Дача")).fetchSemanticsNode().boundsInRoot
        // The frame, found by its content description, gives the gesture points; dragging its
        // bottom-right corner 30 px up and left must bring cropRight below 1 and cropBottom below
        // 0.5.
        compose.onRoot().performTouchInput { swipe(frame.bottomRight, frame.bottomRight - Offset(30f, 30f)) }
        await { edit.cropRight < 1f && edit.cropBottom < 0.5f }
        // Dragging the left edge 30 px to the right must raise cropLeft above -1.
        compose.onRoot().performTouchInput { swipe(frame.centerLeft, frame.centerLeft + Offset(30f, 0f)) }
        await { edit.cropLeft > -1f }
        val c = frame.center
        // The two fingers start 20 px either side of the centre and move out to 60 px, going from
        // 40 to 120 px apart, which must raise zoom above 1.
        compose.onRoot().performTouchInput { pinch(c - Offset(20f, 0f), c - Offset(60f, 0f), c + Offset(20f, 0f), c + Offset(60f, 0f)) }
        await { edit.zoom > 1f }

        click(R.string.picker_rotate)
        // Any angle that is not a whole turn passes; 0 or 360 would fail the check.
        await { edit.rotation % 360f != 0f }
        // The fine-angle slider is the single node with a SetProgress action; setting 10 must give
        // a fineAngle that rounds to 10.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        await { Math.round(vm.state.value.fineAngle) == 10 }
        click(R.string.picker_reset)
        // Reset must restore the initial edit for the picture's aspect and clear isEdited.
        await { edit == PictureEdit.initial(vm.state.value.imageAspect!!) && !vm.state.value.isEdited }

        // 100 characters are typed, the caption keeps 80, and those 80 are what the stored picture
        // must carry.
        type("x".repeat(100))
        await { vm.state.value.caption.length == 80 }
        // The send button's label includes the group name.
        click(R.string.picker_send, "Дача")
        awaitRoutes("back")
        // Read from the group repository, so this checks what was stored, not just the screen
        // state.
        assertEquals("x".repeat(80), runBlocking { container.groupRepository.group(group.id).first()!!.picture!!.caption })
    }

    @Test
    fun cameraPermissionDeniedThenShotThenCancel() = with(host) {
        open(startsWithCamera = true)
        // Denying the camera permission shows the denied message without leaving the screen.
        denyPermission(Manifest.permission.CAMERA)
        awaitMessage(R.string.camera_denied)

        // After granting, the shoot button retries, and the camera intent carries an output Uri
        // prepared by the app.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(R.string.picker_shoot)
        val shot = started()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        // The last path segment of the output Uri names the file under cacheDir/camera that the
        // copy below fills.
        val output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The camera app writes the shot into the file shared through the FileProvider.
        File(Uri.parse(ServerReposTest.redBluePicture(app)).path!!).copyTo(File(app.cacheDir, "camera/" + output.lastPathSegment), overwrite = true)
        // RESULT_OK carries no data, so the picture must come from the output file, which becomes
        // the selected Uri.
        answer(shot, Activity.RESULT_OK)
        await { vm.state.value.selectedUri == output.toString() && !vm.state.value.isCameraOpen }

        // A second shot goes to a new file; cancelling it keeps the first picture.
        compose.onNodeWithContentDescription(text(R.string.picker_shoot)).performClick()
        val again = started()
        // Each shot gets a new output Uri, so the cancelled second shot leaves the first file as
        // it was.
        assertNotEquals(output, again.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))
        answer(again, Activity.RESULT_CANCELED)
        await { !vm.state.value.isCameraOpen }
        assertEquals(output.toString(), vm.state.value.selectedUri)
        // Neither the cancelled shot nor the denial earlier may navigate.
        assertTrue(routes.isEmpty())
    }

    @Test
    fun noCameraAppShowsFailureThenCloseGoesBack() = with(host) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // checkActivities(true) makes Robolectric refuse to start an activity that nothing
        // handles, so the camera launch fails.
        shadowOf(app).checkActivities(true)
        open(startsWithCamera = true)
        awaitMessage(R.string.camera_failed)
        // Close is the node described by the cancel string, and it leads back.
        compose.onNodeWithContentDescription(text(R.string.cancel)).performClick()
        awaitRoutes("back")
    }

    @Test
    fun unreadablePictureIsShownAndNotSent() = with(host) {
        open(startsWithCamera = false)
        // The picked Uri names a cache file that this test never creates, so reading it fails.
        answer(started(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.jpg"))))
        await { shows(text(R.string.picture_failed)) }
        val results = mutableListOf<PictureUploader.Result>()
        // UNDISPATCHED starts collecting at once, before the send click, so the result cannot be
        // emitted before anyone listens.
        container.appScope.launch(start = CoroutineStart.UNDISPATCHED) { container.pictureUploader.results.collect { results += it } }
        click(R.string.picker_send, "Дача")
        await { results.isNotEmpty() }
        // There must be exactly one result, and it must carry PictureUnreadable.
        assertTrue(results.single().error is GroupError.PictureUnreadable)
        // waitForIdle lets any navigation from the failure settle before the test checks that none
        // happened.
        compose.waitForIdle()
        assertTrue(routes.isEmpty())
        // Nothing may have been stored as the group's picture.
        assertEquals(null, runBlocking { container.groupRepository.group(group.id).first()!!.picture })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun fakes() = TestBackend.useFakes()
    }
}
