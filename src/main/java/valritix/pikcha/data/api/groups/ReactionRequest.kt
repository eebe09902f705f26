/*
 * Serializable request body holding a single nullable emoji value for a reaction.
 */
package valritix.pikcha.data.api.groups

import kotlinx.serialization.Serializable

@Serializable
data class ReactionRequest(val emoji: String?)
