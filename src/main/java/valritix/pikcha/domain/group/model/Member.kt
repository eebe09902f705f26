package valritix.pikcha.domain.group.model

/**
 * A group member. [id] identifies the person, so [name] isn't used to tell members apart.
 * [joinMethod] and [lastSeenAt] are null when they aren't known.
 */
data class Member(
    val id: String,
    val name: String,
    val role: MemberRole,
    val isMe: Boolean,
    val joinedAt: Long,
    val joinMethod: JoinMethod? = null,
    val lastSeenAt: Long? = null,
)
