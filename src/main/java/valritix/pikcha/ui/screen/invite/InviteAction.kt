/*
 * Invite screen actions: go back, or share a group along with myName.
 */
package valritix.pikcha.ui.screen.invite

import valritix.pikcha.domain.group.model.Group

sealed class InviteAction {
    data object NavigateBack : InviteAction()
    data class ShareInvite(val group: Group, val myName: String) : InviteAction()
}
