package valritix.pikcha.ui.screen.picker

/**
 * Events the picker screen sends to its ViewModel.
 */
sealed class PickerEvent {

    /** The user tapped back. */
    data object OnBack : PickerEvent()

    /** The user changed the caption. @property caption the typed text. */
    data class OnCaptionChange(val caption: String) : PickerEvent()

    /** One step of a transform gesture on the editor: centroid, pan, zoom and rotation. */
    data class OnTransform(
        val centroidX: Float,
        val centroidY: Float,
        val panX: Float,
        val panY: Float,
        val zoom: Float,
        val rotation: Float,
    ) : PickerEvent()

    /** The angle was changed to [angle]. */
    data class OnAngleChange(val angle: Float) : PickerEvent()

    /** The user tapped rotate. */
    data object OnRotateClick : PickerEvent()

    /** The user tapped Reset. */
    data object OnResetClick : PickerEvent()

    /** The user dragged the crop [handle] by [dx]/[dy]. */
    data class OnCropDrag(val handle: CropHandle, val dx: Float, val dy: Float) : PickerEvent()

    /** The editor's half-dimensions. */
    data class OnEditorBounds(val halfWidth: Float, val halfHeight: Float) : PickerEvent()

    /** An image was loaded. @property uri the loaded image. @property aspect its aspect ratio. */
    data class OnImageLoaded(val uri: String, val aspect: Float) : PickerEvent()

    /** The user tapped Choose. */
    data object OnChooseClick : PickerEvent()

    /** The system picker returned. @property uri the pick, or null when none was picked. */
    data class OnPicked(val uri: String?) : PickerEvent()

    /** The user tapped Camera. */
    data object OnCameraClick : PickerEvent()

    /** Camera permission was denied. */
    data object OnCameraDenied : PickerEvent()

    /** The camera is ready. */
    data object OnCameraReady : PickerEvent()

    /** The camera failed. */
    data object OnCameraFailed : PickerEvent()

    /** The camera was closed. */
    data object OnCameraClosed : PickerEvent()

    /** A photo was captured. @property uri the captured photo. */
    data class OnCaptured(val uri: String) : PickerEvent()

    /** The user tapped Send. */
    data object OnSendClick : PickerEvent()
}
