package valritix.pikcha.ui.screen.start

/**
 * Onboarding screen state: the current name field, loading flags and capabilities of the entrance channels.
 */
data class StartState(
    val isLoading: Boolean = false,
    val name: String = "",
    val canSignInWithVk: Boolean = false,
    val isSigningInWithVk: Boolean = false,
)
