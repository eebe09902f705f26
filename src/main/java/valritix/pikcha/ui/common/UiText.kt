package valritix.pikcha.ui.common

import android.content.res.Resources

/**
 * Text is resolved against Resources only when it is shown, so it follows the configuration in
 * effect at that moment.
 */
fun interface UiText {
    fun resolve(resources: Resources): String
}

/** A text carrying the message style it is shown with; it resolves to the wrapped text. */
data class StyledText(val text: UiText, val style: MessageStyle) : UiText {
    override fun resolve(resources: Resources): String = text.resolve(resources)
}
