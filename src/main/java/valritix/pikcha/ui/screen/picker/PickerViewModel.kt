/*
 * Runs the photo picker and editor screen for one group. Events from the UI arrive in handleEvent
 * and either change the PickerState held in a StateFlow or emit one-shot PickerActions such as
 * opening the camera or navigating back. When a uri is picked, onImageLoaded creates the first
 * PictureEdit once the aspect is known, and crop and transform gestures then change it through
 * updateEdit. send passes a LocalImage to the uploader. The latest state is written to
 * SavedStateHandle and read back by restore when the view model is built.
 */
package valritix.pikcha.ui.screen.picker

import android.app.Activity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.R
import valritix.pikcha.domain.group.PictureUploader
import valritix.pikcha.domain.group.model.LocalImage
import valritix.pikcha.domain.group.model.MAX_CAPTION_LENGTH
import valritix.pikcha.domain.group.model.PictureEdit
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.ui.common.uiText
import java.lang.ref.WeakReference
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PickerViewModel(
    private val groupId: String,
    val startsWithCamera: Boolean,
    private val savedState: SavedStateHandle,
    groupRepository: GroupRepository,
    private val uploader: PictureUploader,
) : ViewModel() {

    /**
     * restore() reads savedState while properties are being set up, so the first state value
     * already holds any saved selection, edit and caption.
     */
    private val mutableState = MutableStateFlow(restore())
    val state: StateFlow<PickerState> = mutableState.asStateFlow()

    /**
     * With no replay and one extra slot that drops the oldest entry, tryEmit never fails. If the
     * collector falls behind, only the newest pending action is kept. If nothing is collecting,
     * the action is lost.
     */
    private val mutableAction =
        MutableSharedFlow<PickerAction>(replay = 0, extraBufferCapacity = 1, BufferOverflow.DROP_OLDEST)
    val action: SharedFlow<PickerAction> = mutableAction.asSharedFlow()

    private var weakActivity = WeakReference<Activity?>(null)
    /**
     * Half width and half height of the editor area, with the origin at its centre. While this is
     * null, dragged treats the bounds as unlimited.
     */
    private var editorBounds: Pair<Float, Float>? = null
    /**
     * Set only after the uploader accepts a send from this instance, so an upload result that
     * arrives earlier cannot close the screen.
     */
    private var hasSent = false

    fun setActivity(activity: Activity?) {
        weakActivity = WeakReference(activity)
    }

    init {
        viewModelScope.launch {
            // StateFlow conflates values, so a burst of quick updates may write only the last
            // state, which is the one that needs to survive.
            state.collect { persist(it) }
        }

        viewModelScope.launch {
            // combine emits only after both flows have emitted, so isLoading stays at its initial
            // value until then. isSending is true while this groupId is in the uploading
            // collection.
            combine(groupRepository.group(groupId), uploader.uploading) { group, uploading ->
                group to (groupId in uploading)
            }.collect { (group, isSending) ->
                mutableState.update {
                    it.copy(isLoading = false, isSending = isSending, group = group)
                }
            }
        }

        viewModelScope.launch {
            // Results for other groups and failed results are ignored. A failure leaves the user
            // on the screen with the edit still in place.
            uploader.results.filter { it.groupId == groupId }.collect { result ->
                if (hasSent && result.error == null) {
                    mutableAction.tryEmit(PickerAction.NavigateBack())
                }
            }
        }
    }

    fun handleEvent(event: PickerEvent) {
        when (event) {
            PickerEvent.OnChooseClick -> {
                // The picker and camera cannot be opened while this group's upload is in progress.
                if (!state.value.isSending) {
                    mutableAction.tryEmit(PickerAction.LaunchPhotoPicker)
                }
            }
            PickerEvent.OnCameraClick -> {
                if (!state.value.isSending) {
                    mutableAction.tryEmit(PickerAction.LaunchCamera)
                }
            }
            PickerEvent.OnCameraReady -> mutableState.update { it.copy(isCameraOpen = true) }
            PickerEvent.OnCameraDenied -> {
                mutableState.update { it.copy(isCameraOpen = false) }
                mutableAction.tryEmit(PickerAction.ShowMessage(uiText(R.string.camera_denied)))
            }
            PickerEvent.OnCameraClosed -> {
                mutableState.update { it.copy(isCameraOpen = false) }
                // state.value is read after the update above. Closing the camera with nothing
                // selected leaves the screen, because there is nothing left to edit.
                if (state.value.selectedUri == null) {
                    mutableAction.tryEmit(PickerAction.NavigateBack())
                }
            }
            PickerEvent.OnCameraFailed -> {
                mutableAction.tryEmit(PickerAction.ShowMessage(uiText(R.string.camera_failed)))
            }
            is PickerEvent.OnCaptured -> {
                // A photo came back from the camera, so the live preview is closed.
                mutableState.update { it.copy(isCameraOpen = false) }
                onPicked(event.uri)
            }
            is PickerEvent.OnPicked -> onPicked(event.uri)
            is PickerEvent.OnImageLoaded -> onImageLoaded(event.uri, event.aspect)
            is PickerEvent.OnEditorBounds ->
                editorBounds = event.halfWidth to event.halfHeight
            is PickerEvent.OnCropDrag ->
                updateEdit { it.dragged(event.handle, event.dx, event.dy) }
            is PickerEvent.OnTransform ->
                updateEdit {
                    it.transformed(
                        event.centroidX, event.centroidY,
                        event.rotation, event.zoom, event.panX, event.panY,
                    )
                }
            is PickerEvent.OnAngleChange ->
                updateEdit { edit ->
                    val angle = event.angle.coerceIn(-PictureEdit.MAX_ANGLE, 44.99f)
                    // The whole quarter turns of the current rotation are kept and only the fine
                    // angle is replaced. For example, if quarterTurns gives 1 and the angle is 10,
                    // the target is 100. A current rotation of 95 then produces a delta of 5,
                    // applied about the crop centre.
                    val target = quarterTurns(edit.rotation) * 90f + angle
                    edit.transformed(edit.cropCenterX, edit.cropCenterY, target - edit.rotation)
                }
            PickerEvent.OnRotateClick ->
                updateEdit { it.transformed(it.cropCenterX, it.cropCenterY, -90f) }
            PickerEvent.OnResetClick -> {
                // Reset does nothing until the image has reported its aspect. Clearing isEdited
                // makes send pass a null edit.
                val aspect = state.value.imageAspect ?: return
                if (!state.value.isSending) {
                    mutableState.update {
                        it.copy(edit = PictureEdit.initial(aspect), isEdited = false)
                    }
                }
            }
            is PickerEvent.OnCaptionChange ->
                mutableState.update { it.copy(caption = event.caption.take(MAX_CAPTION_LENGTH)) }
            PickerEvent.OnSendClick -> send()
            PickerEvent.OnBack -> mutableAction.tryEmit(PickerAction.NavigateBack())
        }
    }

    /**
     * Picking the same uri again keeps the current edit. A new uri clears the aspect and the edit
     * so onImageLoaded can create them fresh. A null uri means the pick was cancelled, and the
     * screen only closes if nothing was selected before.
     */
    private fun onPicked(uri: String?) {
        if (uri != null) {
            if (uri == state.value.selectedUri) return
            mutableState.update {
                it.copy(selectedUri = uri, imageAspect = null, edit = null, isEdited = false)
            }
        } else if (state.value.selectedUri == null) {
            mutableAction.tryEmit(PickerAction.NavigateBack())
        }
    }

    private fun onImageLoaded(uri: String, aspect: Float) {
        mutableState.update {
            // Loads that finish for a uri that is no longer selected are ignored. An edit that was
            // restored or already changed is never overwritten.
            if (it.selectedUri == uri && it.edit == null) {
                it.copy(imageAspect = aspect, edit = PictureEdit.initial(aspect))
            } else {
                it
            }
        }
    }

    /**
     * Gestures do nothing while sending or before the image has loaded (when edit is null). Any
     * accepted gesture marks the picture as edited.
     */
    private fun updateEdit(transform: (PictureEdit) -> PictureEdit) {
        if (state.value.isSending) return
        mutableState.update { current ->
            val edit = current.edit ?: return@update current
            current.copy(edit = transform(edit), isEdited = true)
        }
    }

    /** Free-form crop drag: moves the dragged edges, clamped to the frame
     *  and to a valid minimum size. */
    private fun PictureEdit.dragged(handle: CropHandle, dx: Float, dy: Float): PictureEdit {
        // With Float.MAX_VALUE bounds, only the minimum size limits a drag. For example, dragging
        // the left edge far to the right stops at cropRight - MIN_CROP. Each edge is clamped
        // against the old position of the opposite edge.
        val (halfW, halfH) = editorBounds ?: (Float.MAX_VALUE to Float.MAX_VALUE)
        val minSize = PictureEdit.MIN_CROP
        return copy(
            cropLeft = if (handle.left) (cropLeft + dx).coerceIn(-halfW, cropRight - minSize) else cropLeft,
            cropTop = if (handle.top) (cropTop + dy).coerceIn(-halfH, cropBottom - minSize) else cropTop,
            cropRight = if (handle.right) (cropRight + dx).coerceIn(cropLeft + minSize, halfW) else cropRight,
            cropBottom = if (handle.bottom) (cropBottom + dy).coerceIn(cropTop + minSize, halfH) else cropBottom,
        )
    }

    /** Incremental media gesture about [px],[py]: pans the delta, multiplies
     *  zoom by [zoom] (clamped), and rotates the photo about [px],[py] by
     *  [rotation] degrees. */
    private fun PictureEdit.transformed(
        px: Float, py: Float,
        rotation: Float,
        zoom: Float = 1f,
        panX: Float = 0f,
        panY: Float = 0f,
    ): PictureEdit {
        // factor is the zoom change that actually applies after clamping. If the zoom is already
        // at a limit and the gesture pushes past it, factor is 1, so the offset is only rotated
        // and panned.
        val newZoom = (this.zoom * zoom).coerceIn(PictureEdit.MIN_ZOOM, PictureEdit.MAX_ZOOM)
        val factor = newZoom / this.zoom
        val rad = Math.toRadians(rotation.toDouble())
        val cos = cos(rad).toFloat()
        val sin = sin(rad).toFloat()
        // The vector from the pivot to the offset is rotated, scaled by factor, and then panned,
        // which keeps the pivot point fixed on screen. For example, an offset of (10, 0) around
        // pivot (0, 0) with a rotation of 90 and factor 1 becomes (0, 10).
        val relX = offsetX - px
        val relY = offsetY - py
        return copy(
            rotation = this.rotation + rotation,
            zoom = this.zoom * factor,
            offsetX = px + (relX * cos - relY * sin) * factor + panX,
            offsetY = py + (relX * sin + relY * cos) * factor + panY,
        )
    }

    private val PictureEdit.cropCenterX: Float
        get() = (cropLeft + cropRight) / 2f

    private val PictureEdit.cropCenterY: Float
        get() = (cropTop + cropBottom) / 2f

    private fun send() {
        // Sending needs a selected uri and a loaded group. An unedited picture is sent with a null
        // edit.
        val uri = state.value.selectedUri ?: return
        if (state.value.group == null) return
        val edit = if (state.value.isEdited) state.value.edit else null
        if (uploader.send(groupId, LocalImage(uri, edit, state.value.caption))) {
            hasSent = true
        }
    }

    private fun restore(): PickerState {
        // Without a saved uri, nothing else is restored and the default state is used.
        val uri = savedState.get<String>(KEY_URI) ?: return PickerState()
        val aspect = savedState.get<Float>(KEY_ASPECT)
        // The edit is rebuilt only from exactly 8 floats and only when the aspect was saved too,
        // so the state can never hold an edit without an aspect.
        val edit = savedState.get<FloatArray>(KEY_EDIT)?.takeIf { it.size == 8 }?.let {
            PictureEdit(it[0], it[1], it[2], it[3], it[4], it[5], it[6], it[7])
        }?.takeIf { aspect != null }
        return PickerState(
            selectedUri = uri,
            imageAspect = aspect,
            edit = edit,
            isEdited = savedState.get<Boolean>(KEY_EDITED) == true,
            caption = savedState.get<String>(KEY_CAPTION) ?: "",
        )
    }

    private fun persist(state: PickerState) {
        savedState[KEY_URI] = state.selectedUri
        savedState[KEY_ASPECT] = state.imageAspect
        // The float order here has to match the positional PictureEdit call in restore, or the
        // restored values end up in the wrong fields. Null values are stored as null, which clears
        // earlier entries.
        savedState[KEY_EDIT] = state.edit?.let {
            floatArrayOf(
                it.rotation, it.zoom, it.offsetX, it.offsetY,
                it.cropLeft, it.cropTop, it.cropRight, it.cropBottom,
            )
        }
        savedState[KEY_EDITED] = state.isEdited
        savedState[KEY_CAPTION] = state.caption
    }
    /**
     * These keys name the saved entries. Renaming one means state saved under the old key is no
     * longer restored.
     */
    private companion object {
        const val KEY_URI = "uri"
        const val KEY_ASPECT = "aspect"
        const val KEY_EDIT = "edit"
        const val KEY_EDITED = "edited"
        const val KEY_CAPTION = "caption"
    }
}
