/*
 * Commands for the viewer screen: request storage permission, navigate back, or show a message.
 */
package valritix.pikcha.ui.screen.viewer

import valritix.pikcha.ui.common.UiText

sealed class ViewerAction {
    data object RequestStoragePermission : ViewerAction()
    data class NavigateBack(val message: UiText? = null) : ViewerAction()
    data class ShowMessage(val text: UiText) : ViewerAction()
}
