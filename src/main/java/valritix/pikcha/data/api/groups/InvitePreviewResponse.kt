package valritix.pikcha.data.api.groups

import kotlinx.serialization.Serializable

// ============================================================
// Preview invite code
// ============================================================

@Serializable
data class InvitePreviewResponse(val code: String? = null, val ownerName: String? = null)
