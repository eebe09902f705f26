/*
 * Holds one picture from a group as kotlinx.serialization decodes it, with its author, caption,
 * send time and reactions. Each field is nullable and defaults to null, so absent keys decode
 * without error.
 */
package valritix.pikcha.data.api.groups

import kotlinx.serialization.Serializable

/**
 * The generated serializer nests ReactionApiModel's serializer for the reactions list, so that
 * type must also be serializable.
 */
@Serializable
data class PictureApiModel(
    val id         : String?                  = null,
    val url        : String?                  = null,
    val authorId   : String?                  = null,
    val authorName : String?                  = null,
    val caption    : String?                  = null,
    val sentAt     : Long?                    = null,
    val reactions  : List<ReactionApiModel>?  = null
)
