/*
 * Names the confirmations the group screen can ask for; only RemoveMember carries data.
 */
package valritix.pikcha.ui.screen.group

sealed interface GroupConfirm {
    data object Leave : GroupConfirm
    data object ResetInvite : GroupConfirm
    data class RemoveMember(
        val memberId: String,
        val name: String,
    ) : GroupConfirm
}
