/*
 * Group invite data: a code, a link and a Long expiry value.
 */
package valritix.pikcha.domain.group.model

data class Invite(
    val code: String,
    val link: String,
    val expiresAt: Long,
)
