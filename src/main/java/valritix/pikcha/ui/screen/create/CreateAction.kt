/*
 * Closed set of actions the create screen can request: navigate to a route, go back, or show text.
 */
package valritix.pikcha.ui.screen.create

import valritix.pikcha.ui.common.UiText

sealed class CreateAction {

    data class NavigateTo(
        val route: String,
        val replace: Boolean = false
    ) : CreateAction()

    data object NavigateBack : CreateAction()

    data class ShowMessage(
        val text: UiText
    ) : CreateAction()
}
