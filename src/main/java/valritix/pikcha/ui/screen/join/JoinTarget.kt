/*
 * What a join targets: either a code or a link token, each a string.
 */
package valritix.pikcha.ui.screen.join

sealed class JoinTarget {
    data class Code(val code: String) : JoinTarget()
    data class Link(val token: String) : JoinTarget()
}
