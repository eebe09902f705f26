package valritix.pikcha.ui.screen.widget

/**
 * Everything the screen reports to [WidgetViewModel], including the pin fallback that the action
 * handler sends back.
 */
sealed class WidgetEvent {
    /** Install the widget on the home screen. */
    data object OnInstallClick : WidgetEvent()

    /**
     * Back to the caller.
     */
    data object OnBack : WidgetEvent()

    /**
     * The chosen frame color.
     */
    data class OnFrameSelect(val color: Int?) : WidgetEvent()

    /** Show or hide the caption. */
    data class OnCaptionToggle(val show: Boolean) : WidgetEvent()

    /** The new corner radius, in dp. */
    data class OnCornerRadiusChange(val radiusDp: Int) : WidgetEvent()

    /** The launcher can't pin widgets. */
    data object OnPinUnsupported : WidgetEvent()
}
