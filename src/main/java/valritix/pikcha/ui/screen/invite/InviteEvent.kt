/*
 * User inputs on the invite screen: share, later or back.
 */
package valritix.pikcha.ui.screen.invite

sealed class InviteEvent {
    data object OnShareClick : InviteEvent()
    data object OnLaterClick : InviteEvent()
    data object OnBack : InviteEvent()
}
