/*
 * Lists the two roles a group member can hold; the constant Member is not the Member class.
 */
package valritix.pikcha.domain.group.model

enum class MemberRole { Owner, Member }
