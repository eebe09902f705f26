@file:JvmName("PictureKt")

package valritix.pikcha.domain.group.model

/** Fixed set of reaction emojis. */
val REACTIONS = listOf("❤️", "😂", "😍", "🔥", "👍", "😮", "😢")

/** Max length for a picture caption. */
const val MAX_CAPTION_LENGTH = 80
