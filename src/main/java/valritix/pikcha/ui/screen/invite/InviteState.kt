/*
 * Invite screen state, which starts loading with a null group and isNewGroup false.
 */
package valritix.pikcha.ui.screen.invite

import valritix.pikcha.domain.group.model.Group

data class InviteState(
    val isLoading: Boolean = true,
    val group: Group? = null,
    val myName: String = "",
    val isNewGroup: Boolean = false
)
