package valritix.pikcha.ui.screen.widget

/** A frame choice: its color and its name. */
internal data class FrameOption(val color: Int?, val nameRes: Int)
