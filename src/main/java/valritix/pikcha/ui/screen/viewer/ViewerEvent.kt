/*
 * User inputs for the viewer, including the granted or denied result of a storage permission
 * request.
 */
package valritix.pikcha.ui.screen.viewer

sealed class ViewerEvent {
    data object OnBack : ViewerEvent()
    data object OnDownloadClick : ViewerEvent()
    data class OnStoragePermission(val granted: Boolean) : ViewerEvent()
}
