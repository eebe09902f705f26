package valritix.pikcha.domain.group.model

/**
 * Two pictures with the same url share an id unless one is given explicitly.
 */
data class Picture(
    val url: String,
    val authorName: String,
    val sentAt: Long,
    /** Identifier of the picture; defaults to [url]. */
    val id: String = url,
    /** The member who sent this picture, or null when unknown. */
    val authorId: String? = null,
    /** An optional short caption. Null for a picture with no caption. */
    val caption: String? = null,
    val reactions: List<Reaction> = emptyList(),
)

/** Fixed set of reaction emojis. */
val REACTIONS = listOf("❤️", "😂", "😍", "🔥", "👍", "😮", "😢")

/** Max length for a picture caption. */
const val MAX_CAPTION_LENGTH = 80
