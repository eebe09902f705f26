package valritix.pikcha.ui.screen.group

import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.ui.components.RequestDecision

/**
 * Defaults describe the screen before anything has loaded: isLoading is true and group is null.
 * Each operation has its own flag, so several can be shown in progress at once.
 */
data class GroupState(
    val isLoading: Boolean = true,
    val group: Group? = null,
    val isOnWidget: Boolean = false,
    val isEditingName: Boolean = false,
    val renameValue: String = "",
    val isRenaming: Boolean = false,
    val isUploadingPicture: Boolean = false,
    val historyCount: Int = 0,
    /** A reaction not yet reflected in [group]; empty means no reaction. See [myReaction]. */
    val pendingReaction: String? = null,
    val isRefreshing: Boolean = false,
    val isOffline: Boolean = false,
    val requestDecisions: Map<String, RequestDecision> = emptyMap(),
    val removingMemberIds: Set<String> = emptySet(),
    val isResettingInvite: Boolean = false,
    val isLeaving: Boolean = false,
    val confirm: GroupConfirm? = null,
)
