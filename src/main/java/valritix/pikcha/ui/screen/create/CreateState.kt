/*
 * Immutable create-screen state; it defaults to not loading, with empty name and myName.
 */
package valritix.pikcha.ui.screen.create

data class CreateState(
    val isLoading: Boolean = false,
    val name: String = "",
    val myName: String = ""
)
