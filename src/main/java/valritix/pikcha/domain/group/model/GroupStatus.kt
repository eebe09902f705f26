/*
 * Lists the two values a Group's status field can take.
 */
package valritix.pikcha.domain.group.model

enum class GroupStatus { Active, Pending }
