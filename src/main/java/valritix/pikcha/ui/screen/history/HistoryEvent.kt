/*
 * User inputs from the history screen, passed to the view model's handleEvent.
 */
package valritix.pikcha.ui.screen.history

sealed class HistoryEvent {
    data class OnPictureClick(val pictureId: String) : HistoryEvent()
    data object OnBack : HistoryEvent()
}
