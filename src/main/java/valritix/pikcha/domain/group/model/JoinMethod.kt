/*
 * Enumerates the two join method values, Link and Code.
 */
package valritix.pikcha.domain.group.model

enum class JoinMethod { Link, Code }
