package valritix.pikcha.ui.components

import android.content.res.Resources
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import valritix.pikcha.ui.common.MessageStyle
import valritix.pikcha.ui.common.UiText
import valritix.pikcha.ui.common.style

/**
 * Estado de mensajes emergentes (snackbar amigable de la app). Solo puede haber uno visible a
 * la vez: al mostrar uno nuevo reemplaza al anterior.
 */
class MessageState {
    data class Message(
        val text: String,
        val style: MessageStyle,
        val action: MessageAction?,
        val id: Long,
    ) {
        /** Tiempo en pantalla: más largo si lleva acción, intermedio para errores. */
        val durationMillis: Long
            get() = if (action != null) 6000L else if (style == MessageStyle.Error) 4000L else 2600L
    }

    var current: Message? by mutableStateOf(null)
        private set

    fun show(text: String, style: MessageStyle = MessageStyle.Info, action: MessageAction? = null) {
        // nanoTime gives each call its own id, so re-showing the same text still makes an unequal
        // Message and replaces the one on screen.
        current = Message(text, style, action, System.nanoTime())
    }

    fun show(text: UiText, resources: Resources, action: MessageAction? = null) =
        show(text.resolve(resources), text.style, action)

    internal fun dismiss(message: Message) {
        // A dismissal that arrives after a newer message was shown compares unequal, so the newer
        // message stays.
        if (current == message) current = null
    }
}
