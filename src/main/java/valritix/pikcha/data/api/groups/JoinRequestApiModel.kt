package valritix.pikcha.data.api.groups

import kotlinx.serialization.Serializable

// ============================================================
// Join requests
// ============================================================

@Serializable
data class JoinRequestApiModel(val id: String? = null, val name: String? = null)
