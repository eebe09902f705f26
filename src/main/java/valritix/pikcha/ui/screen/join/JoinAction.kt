/*
 * Lists the one-off commands the join screen can send to its UI. Navigation variants may carry an
 * optional message, and NavigateTo keeps the back stack unless clearStack is set.
 */
package valritix.pikcha.ui.screen.join

import valritix.pikcha.ui.common.UiText

sealed class JoinAction {

    data class NavigateBack(
        val message: UiText? = null
    ) : JoinAction()

    data class NavigateTo(
        val route: String,
        val clearStack: Boolean = false,
        val message: UiText? = null,
    ) : JoinAction()

    data class OpenGroup(
        val groupId: String,
        val message: UiText? = null,
    ) : JoinAction()

    data class ShowMessage(
        val text: UiText
    ) : JoinAction()
}
