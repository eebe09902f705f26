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

/**
 * The current user's reaction: the pending one if set (empty meaning none),
 * otherwise the one found on the group's picture for the current member.
 */
val GroupState.myReaction: String?
    get() {
        val pending = pendingReaction
        // An empty pending value overrides the reaction still stored on the group, so a
        // just-removed reaction reads as none.
        if (pending != null) return pending.takeIf(String::isNotEmpty)
        val me = group?.me ?: return null
        return group.picture?.reactions?.firstOrNull { it.memberId == me.id }?.emoji
    }
