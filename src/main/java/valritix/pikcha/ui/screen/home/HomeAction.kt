/*
 * Being sealed, an exhaustive when over HomeAction stops compiling until any newly added subclass
 * is handled.
 */
package valritix.pikcha.ui.screen.home

import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.ui.common.UiText

/** Одноразовые действия экрана: навигация, шаринг и сообщения. */
sealed class HomeAction {
    data class NavigateTo(val route: String) : HomeAction()
    /**
     * As a data class, two instances with equal group and myName compare equal.
     */
    data class ShareInvite(val group: Group, val myName: String) : HomeAction()
    /**
     * Carries UiText rather than a String, leaving the receiver to resolve it into text.
     */
    data class ShowMessage(val text: UiText) : HomeAction()
}
