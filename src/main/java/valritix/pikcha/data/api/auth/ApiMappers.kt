/*
 * Converts a MeResponse into a Profile, returning null when the name is null or blank.
 */
package valritix.pikcha.data.api.auth

import valritix.pikcha.domain.profile.Profile

fun MeResponse.toDomain(): Profile? {
    val finalName = name?.takeIf { it.isNotBlank() } ?: return null
    return Profile(name = finalName)
}
