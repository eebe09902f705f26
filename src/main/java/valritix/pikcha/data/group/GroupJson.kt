/*
 * Converts groups to and from the JSON text that GroupsFileStore reads and writes, with groups,
 * members, pictures, reactions, invites and join requests each written as a nested object. Both
 * directions use the same key names. Enums are written by name and read back with valueOf.
 * Nullable fields are left out when null and read back as null when absent. Parsing throws on
 * malformed text, a missing required key or an unknown enum name.
 */
package valritix.pikcha.data.group

import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.group.model.JoinMethod
import valritix.pikcha.domain.group.model.JoinRequest
import valritix.pikcha.domain.group.model.Member
import valritix.pikcha.domain.group.model.MemberRole
import valritix.pikcha.domain.group.model.Picture
import valritix.pikcha.domain.group.model.Reaction

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each group goes through the private toJson(Group) overload, and the resulting array text is the
 * format parseGroups reads back.
 */
fun List<Group>.toJson(): String =
    JSONArray(map(::toJson)).toString()

/**
 * The outer value must be a JSON array of objects; "[]" yields an empty list.
 */
fun parseGroups(json: String): List<Group> =
    JSONArray(json).objects().map(::toGroup)

/**
 * org.json's put removes the key when given null, so a null picture leaves no "picture" key, and
 * toGroup's optJSONObject turns that absence back into null.
 */
private fun toJson(group: Group): JSONObject =
    JSONObject()
        .put("id", group.id)
        .put("name", group.name)
        .put("status", group.status.name)
        .put("members", JSONArray(group.members.map(::toJson)))
        .put("picture", group.picture?.let(::toJson))
        .put(
            "invite",
            JSONObject()
                .put("code", group.invite.code)
                .put("link", group.invite.link)
                .put("expiresAt", group.invite.expiresAt),
        )
        .put(
            "joinRequests",
            JSONArray(
                group.joinRequests.map {
                    // Only id and name are stored for each join request, matching the two fields
                    // toGroup rebuilds.
                    JSONObject()
                        .put("id", it.id)
                        .put("name", it.name)
                },
            ),
        )

/**
 * A null joinMethod or lastSeenAt leaves its key out, and toMember restores null from the absent
 * key.
 */
private fun toJson(member: Member): JSONObject =
    JSONObject()
        .put("id", member.id)
        .put("name", member.name)
        .put("role", member.role.name)
        .put("isMe", member.isMe)
        .put("joinedAt", member.joinedAt)
        .put("joinMethod", member.joinMethod?.name)
        .put("lastSeenAt", member.lastSeenAt)

/**
 * A null authorId or caption leaves its key out; toPicture also maps an empty-string authorId or
 * caption to null, so "" comes back as null.
 */
private fun toJson(picture: Picture): JSONObject =
    JSONObject()
        .put("url", picture.url)
        .put("authorName", picture.authorName)
        .put("sentAt", picture.sentAt)
        .put("id", picture.id)
        .put("authorId", picture.authorId)
        .put("caption", picture.caption)
        .put(
            "reactions",
            JSONArray(
                picture.reactions.map {
                    JSONObject()
                        .put("memberId", it.memberId)
                        .put("name", it.name)
                        .put("emoji", it.emoji)
                },
            ),
        )

private fun toGroup(json: JSONObject): Group {
    // The invite is required: getJSONObject throws if it is missing, and code, link and expiresAt
    // must all be present.
    val invite = json.getJSONObject("invite")

    // The status string must exactly match a GroupStatus constant name, or valueOf throws
    // IllegalArgumentException; the members and joinRequests arrays are required even when empty.
    return Group(
        id = json.getString("id"),
        name = json.getString("name"),
        members =
            json
                .getJSONArray("members")
                .objects()
                .map(::toMember),
        picture = json.optJSONObject("picture")?.let(::toPicture),
        invite =
            Invite(
                code = invite.getString("code"),
                link = invite.getString("link"),
                expiresAt = invite.getLong("expiresAt"),
            ),
        status = GroupStatus.valueOf(json.getString("status")),
        joinRequests =
            json
                .getJSONArray("joinRequests")
                .objects()
                .map {
                    JoinRequest(
                        id = it.getString("id"),
                        name = it.getString("name"),
                    )
                },
    )
}

private fun toPicture(json: JSONObject): Picture {
    val url = json.getString("url")

    // A missing or empty id falls back to the url, e.g.
    // {"url":"a.jpg","authorName":"N","sentAt":1} gets id "a.jpg", and a missing reactions array
    // gives an empty list.
    return Picture(
        url = url,
        authorName = json.getString("authorName"),
        sentAt = json.getLong("sentAt"),
        id = json.optString("id").ifEmpty { url },
        authorId = json.optString("authorId").ifEmpty { null },
        caption = json.optString("caption").ifEmpty { null },
        reactions =
            json.optJSONArray("reactions")?.objects()?.map {
                // Each reaction needs all three string fields, and a missing one throws.
                Reaction(
                    memberId = it.getString("memberId"),
                    name = it.getString("name"),
                    emoji = it.getString("emoji"),
                )
            }.orEmpty(),
    )
}

/**
 * joinMethod is read with optString, so an absent or empty value means null and any other text
 * must be a JoinMethod name. lastSeenAt is checked with has first because getLong throws on an
 * absent key.
 */
private fun toMember(json: JSONObject): Member =
    Member(
        id = json.getString("id"),
        name = json.getString("name"),
        role = MemberRole.valueOf(json.getString("role")),
        isMe = json.getBoolean("isMe"),
        joinedAt = json.getLong("joinedAt"),
        joinMethod = json.optString("joinMethod").ifEmpty { null }?.let(JoinMethod::valueOf),
        lastSeenAt = if (json.has("lastSeenAt")) json.getLong("lastSeenAt") else null,
    )

/**
 * Reads indices 0 to length()-1 in order, and getJSONObject throws if any element is not an
 * object.
 */
private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map(::getJSONObject)
