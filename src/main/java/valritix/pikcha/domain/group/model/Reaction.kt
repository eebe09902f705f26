package valritix.pikcha.domain.group.model

/** One group member's reaction to one picture. [memberId] identifies the member; [name] is
 *  display-only. */
data class Reaction(
    val memberId: String,
    val name: String,
    val emoji: String,
)
