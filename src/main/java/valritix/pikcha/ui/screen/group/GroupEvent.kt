/*
 * Lists the inputs the group screen can send. Most are objects with no arguments, while the data
 * classes carry the typed name, a member id, an emoji or a request id.
 */
package valritix.pikcha.ui.screen.group

sealed class GroupEvent {
    data object OnWidgetClick           : GroupEvent()
    data object OnInviteClick           : GroupEvent()
    data object OnResetInviteClick      : GroupEvent()
    data object OnLeaveClick            : GroupEvent()
    data object OnBack                  : GroupEvent()
    data object OnRefresh               : GroupEvent()
    data object OnPictureClick          : GroupEvent()
    data object OnChangePictureClick    : GroupEvent()
    data object OnTakePictureClick      : GroupEvent()
    data object OnRenameToggle          : GroupEvent()
    data object OnRenameCancel          : GroupEvent()
    /**
     * Carries no data, so it does not say which GroupConfirm it answers.
     */
    data object OnConfirm               : GroupEvent()
    data object OnDismissConfirm        : GroupEvent()
    data object OnHistoryClick          : GroupEvent()
    data class OnRenameChange(val name: String) : GroupEvent()
    /**
     * Carries only the id, while GroupConfirm.RemoveMember also needs the member's name.
     */
    data class OnRemoveMember(val memberId: String) : GroupEvent()
    data class OnReactionClick(val emoji: String) : GroupEvent()
    data class OnApprove(val requestId: String) : GroupEvent()
    data class OnReject(val requestId: String) : GroupEvent()
}
