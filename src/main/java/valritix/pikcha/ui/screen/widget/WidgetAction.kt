package valritix.pikcha.ui.screen.widget

import valritix.pikcha.ui.common.UiText

sealed class WidgetAction {
    /** Ask the launcher to add the widget for [groupId]; fall back to [WidgetEvent.OnPinUnsupported] if it can't. */
    data class RequestPinWidget(val groupId: String) : WidgetAction()

    data class ShowMessage(val text: UiText) : WidgetAction()

    /**
     * Leave the screen; [message], when set, is shown before going back.
     */
    data class NavigateBack(val message: UiText? = null) : WidgetAction()
}
