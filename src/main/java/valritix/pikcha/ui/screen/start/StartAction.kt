/*
 * Effects the start screen asks its host to perform.
 */
package valritix.pikcha.ui.screen.start

import valritix.pikcha.ui.common.UiText

/**
 * Side effects for [StartScreen].
 */
sealed class StartAction {
    /**
     * clearStack defaults to false, so a plain navigate is used unless set.
     */
    data class NavigateTo(val route: String, val clearStack: Boolean = false) : StartAction()

    data class ShowMessage(val text: UiText) : StartAction()
}
