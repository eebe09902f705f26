/*
 * One-shot commands the view model sends the screen: navigate to a route, go back, or show text.
 */
package valritix.pikcha.ui.screen.code

import valritix.pikcha.ui.common.UiText

sealed class CodeAction {
    data class NavigateTo(val route: String) : CodeAction()
    data object NavigateBack : CodeAction()
    data class ShowMessage(val text: UiText) : CodeAction()
}
