@file:JvmName("GroupStateKt")

package valritix.pikcha.ui.screen.group

/**
 * The current user's reaction: the pending one if set (empty meaning none),
 * otherwise the one found on the group's picture for the current member.
 */
public val GroupState.myReaction: String?
    get() {
        val pending = pendingReaction
        // An empty pending value overrides the reaction still stored on the group, so a
        // just-removed reaction reads as none.
        if (pending != null) return pending.takeIf(String::isNotEmpty)
        val me = group?.me ?: return null
        return group.picture?.reactions?.firstOrNull { it.memberId == me.id }?.emoji
    }
