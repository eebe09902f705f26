/*
 * Serializable JSON body holding one group name, used for create and rename.
 */
package valritix.pikcha.data.api.groups

import kotlinx.serialization.Serializable

@Serializable
data class GroupNameRequest(val name: String)
