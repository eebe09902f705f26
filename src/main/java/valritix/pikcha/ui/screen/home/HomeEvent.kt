package valritix.pikcha.ui.screen.home

/**
 * Closed set of things the Home screen can do. Every interaction (a tap, a button press) is a value
 * of this type, handed to the screen's event handler.
 */
sealed class HomeEvent {
    data object OnInviteFriendClick : HomeEvent()
    data object OnCreateClick : HomeEvent()
    data object OnMenuToggle : HomeEvent()
    data object OnProfileClick : HomeEvent()
    data object OnTermsClick : HomeEvent()
    data object OnPrivacyClick : HomeEvent()
    /**
     * Group-scoped events carry the group id so one handler serves every row; the rest act on the
     * whole screen.
     */
    data class OnChangePictureClick(val groupId: String) : HomeEvent()
    data class OnCancelRequestClick(val groupId: String) : HomeEvent()
    data class OnPlaceWidgetClick(val groupId: String) : HomeEvent()
    data class OnGroupClick(val groupId: String) : HomeEvent()
    data object OnRefresh : HomeEvent()
}
