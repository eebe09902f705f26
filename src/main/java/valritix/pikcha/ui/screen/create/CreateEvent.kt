/*
 * Closed set of create-screen inputs: name edits, create and have-code clicks, and back.
 */
package valritix.pikcha.ui.screen.create

sealed class CreateEvent {

    data class OnNameChange(
        val name: String
    ) : CreateEvent()

    data object OnCreateClick : CreateEvent()

    data object OnHaveCodeClick : CreateEvent()

    data object OnBack : CreateEvent()
}
