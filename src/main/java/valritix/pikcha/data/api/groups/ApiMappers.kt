/*
 * Converts nullable API models into domain models, returning null for records that lack their key
 * field and filling other gaps with empty strings, zero times or empty lists. The group mapper
 * calls the member, picture, invite and join-request mappers, and the picture mapper calls the
 * reaction mapper. mapNotNull skips list items that map to null, so one bad entry does not drop
 * its parent.
 */
package valritix.pikcha.data.api.groups

import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.group.model.InvitePreview
import valritix.pikcha.domain.group.model.JoinMethod
import valritix.pikcha.domain.group.model.JoinRequest
import valritix.pikcha.domain.group.model.Member
import valritix.pikcha.domain.group.model.MemberRole
import valritix.pikcha.domain.group.model.Picture
import valritix.pikcha.domain.group.model.Reaction

/**
 * Any status other than "pending", including null, becomes Active, and a missing invite becomes an
 * Invite with empty code and link and expiresAt 0.
 */
fun GroupApiModel.toDomain(): Group? {
    val groupId = id ?: return null
    return Group(
        id = groupId,
        name = name ?: "",
        members = members?.mapNotNull { it.toDomain() } ?: emptyList(),
        picture = picture?.toDomain(),
        invite = invite?.toDomain() ?: Invite("", "", 0L),
        status = if (status == "pending") GroupStatus.Pending else GroupStatus.Active,
        joinRequests = joinRequests?.mapNotNull { it.toDomain() } ?: emptyList(),
    )
}

/**
 * Only "owner" yields Owner. An unknown or null joinMethod stays null and is not defaulted.
 */
fun MemberApiModel.toDomain(): Member? {
    val memberId = id ?: return null
    return Member(
        id = memberId,
        name = name ?: "",
        role = if (role == "owner") MemberRole.Owner else MemberRole.Member,
        isMe = isMe ?: false,
        joinedAt = joinedAt ?: 0L,
        joinMethod =
            when (joinMethod) {
                "link" -> JoinMethod.Link
                "code" -> JoinMethod.Code
                else -> null
            },
        lastSeenAt = lastSeenAt,
    )
}

/**
 * The url is required, and without an id the url also serves as the id. A blank caption such as "
 * " becomes null.
 */
fun PictureApiModel.toDomain(): Picture? {
    val pictureUrl = url ?: return null
    return Picture(
        url = pictureUrl,
        authorName = authorName ?: "",
        sentAt = sentAt ?: 0L,
        id = id ?: pictureUrl,
        authorId = authorId,
        caption = caption?.takeIf { it.isNotBlank() },
        reactions = reactions?.mapNotNull { it.toDomain() } ?: emptyList(),
    )
}

/**
 * Both userId and emoji are required, so a reaction missing either is dropped.
 */
fun ReactionApiModel.toDomain(): Reaction? {
    val memberId = userId ?: return null
    val reactionEmoji = emoji ?: return null
    return Reaction(
        memberId = memberId,
        name = name ?: "",
        emoji = reactionEmoji,
    )
}

/**
 * Never returns null, because absent fields become "" or 0L.
 */
fun InviteApiModel.toDomain(): Invite =
    Invite(
        code = code ?: "",
        link = link ?: "",
        expiresAt = expiresAt ?: 0L,
    )

fun JoinRequestApiModel.toDomain(): JoinRequest? {
    val requestId = id ?: return null
    return JoinRequest(
        id = requestId,
        name = name ?: "",
    )
}

fun InvitePreviewResponse.toDomain(): InvitePreview =
    InvitePreview(
        code = code ?: "",
        ownerName = ownerName ?: "",
    )
