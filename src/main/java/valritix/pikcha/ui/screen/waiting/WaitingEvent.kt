/*
 * User events the waiting screen sends, where only approve and reject carry data: the id of the
 * request they act on.
 */
package valritix.pikcha.ui.screen.waiting

/** Eventos de la pantalla de espera. */
sealed class WaitingEvent {
  data object OnCopyCode : WaitingEvent()
  data class OnApprove(val requestId: String) : WaitingEvent()
  data class OnReject(val requestId: String) : WaitingEvent()
  data object OnFinish : WaitingEvent()
  data object OnPickPicture : WaitingEvent()
  data object OnInviteMore : WaitingEvent()
  data object OnPlaceWidget : WaitingEvent()
}
