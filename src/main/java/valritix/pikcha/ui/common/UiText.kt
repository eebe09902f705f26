package valritix.pikcha.ui.common

import android.content.res.Resources
import androidx.annotation.StringRes
import valritix.pikcha.R
import valritix.pikcha.domain.error.errorCode
import valritix.pikcha.domain.group.model.GroupError
import java.io.IOException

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

/** Texto de un recurso con sus argumentos, resuelto al mostrarse. */
internal fun uiText(@StringRes id: Int, vararg args: Any) = UiText { res ->
    res.getString(id, *args)
}

/**
 * The style travels as a wrapper around the text, and the style getter reads it back.
 */
fun UiText.styled(style: MessageStyle): UiText = StyledText(this, style)

/** Un mensaje sin estilo es informativo. */
val UiText.style: MessageStyle
    get() = (this as? StyledText)?.style ?: MessageStyle.Info

/** Mensaje de confirmación con estilo de éxito. */
fun successText(@StringRes id: Int, vararg args: Any): UiText =
    uiText(id, *args).styled(MessageStyle.Success)

/**
 * The error code is taken now, but the message is resolved later. The result always has the Error
 * style, whatever style the original text had.
 */
internal fun UiText.withErrorCode(error: Throwable): UiText {
    val code = error.errorCode
    return UiText { resources ->
        resources.getString(R.string.error_with_code, resolve(resources), code)
    }.styled(MessageStyle.Error)
}

/**
 * Traduce un error a un mensaje de error con su código.
 */
internal fun Throwable.toUiText(): UiText = when {
    // Group errors are matched before IOException. Every other error falls back to the generic
    // text, and every branch gets the error code appended.
    this is GroupError.InviteNotFound -> uiText(R.string.code_not_found)
    this is GroupError.OwnInvite -> uiText(R.string.code_own)
    this is GroupError.PictureUnreadable -> uiText(R.string.picker_unreadable)
    this is IOException -> uiText(R.string.error_network)
    else -> uiText(R.string.error_generic)
}.withErrorCode(this)
