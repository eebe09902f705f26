package valritix.pikcha.ui.common

/**
 * Tres estilos: informativo (neutro), éxito y error.
 */
enum class MessageStyle {
    /**
     * Any UiText not wrapped by styled() also reports this style.
     */
    Info,
    Success,
    Error,
}
