/*
 * Profile screen UI state; by default it is loading, the name is empty and VK sign-in is
 * unavailable.
 */
package valritix.pikcha.ui.screen.profile

data class ProfileState(
    val isLoading: Boolean = true,
    val name: String = "",
    val isSaving: Boolean = false,
    val canSignInWithVk: Boolean = false,
    val vkLinked: Boolean = false,
    val isSigningInWithVk: Boolean = false,
)
