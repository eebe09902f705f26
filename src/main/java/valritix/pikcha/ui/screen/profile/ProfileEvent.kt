package valritix.pikcha.ui.screen.profile

/**
 * Sealed, so a `when` used as an expression must cover every event.
 */
sealed class ProfileEvent {
    data class OnNameChange(val name: String) : ProfileEvent()
    data object OnSaveClick : ProfileEvent()
    /** L'utente ha cliccato per accedere con VK. */
    data object OnVkSignInClick : ProfileEvent()
    data object OnBack : ProfileEvent()
}
