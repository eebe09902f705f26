/*
 * Navigation commands the history view model emits for the screen to carry out.
 */
package valritix.pikcha.ui.screen.history

sealed class HistoryAction {
    data class NavigateTo(val route: String) : HistoryAction()
    data object NavigateBack : HistoryAction()
}
