/*
 * One-off effects for the waiting screen, each carrying only the data its handler needs.
 */
package valritix.pikcha.ui.screen.waiting

import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.ui.common.UiText

/** Efectos puntuales de la pantalla de espera. */
sealed class WaitingAction {
  /**
   * clearStack defaults to false, giving an ordinary navigation push.
   */
  data class NavigateTo(val route: String, val clearStack: Boolean = false) : WaitingAction()
  data class ShareInvite(val group: Group, val myName: String) : WaitingAction()
  data class CopyCode(val code: String) : WaitingAction()
  data class ShowMessage(val text: UiText) : WaitingAction()
}
