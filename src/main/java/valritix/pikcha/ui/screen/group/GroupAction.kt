/*
 * One-off actions for the group screen: a message, navigation to a route, or going back.
 */
package valritix.pikcha.ui.screen.group

import valritix.pikcha.ui.common.UiText

sealed class GroupAction {
    data class ShowMessage(val text: UiText) : GroupAction()
    data class NavigateTo(val route: String) : GroupAction()
    data class NavigateBack(val message: UiText? = null) : GroupAction()
}
