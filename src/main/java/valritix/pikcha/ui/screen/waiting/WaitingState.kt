/*
 * Holds what the waiting screen shows: loading flag, group, own name, widget status and in-flight
 * join-request decisions.
 */
package valritix.pikcha.ui.screen.waiting

import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.Member
import valritix.pikcha.ui.components.RequestDecision

data class WaitingState(
    val isLoading: Boolean = true,
    val group: Group? = null,
    val myName: String = "",
    val isOnWidget: Boolean = false,
    val requestDecisions: Map<String, RequestDecision> = emptyMap(),
) {
    /**
     * Lists names of all group members except the current user, or an empty list before the group
     * loads.
     */
    val joinedNames: List<String>
        get() = group?.members.orEmpty().filterNot { it.isMe }.map { it.name }
}
