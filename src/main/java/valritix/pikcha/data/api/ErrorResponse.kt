/*
 * Serializable holder for an optional error message; a missing field decodes as null.
 */
package valritix.pikcha.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val error: String? = null)
