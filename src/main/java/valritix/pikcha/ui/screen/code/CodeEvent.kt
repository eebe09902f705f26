/*
 * User input the screen reports to the view model: back, typed or pasted code, and submit.
 */
package valritix.pikcha.ui.screen.code

sealed class CodeEvent {
    data object OnBack : CodeEvent()
    data class OnCodeChange(val code: String) : CodeEvent()
    data class OnPaste(val clipboardText: String?) : CodeEvent()
    data object OnSubmit : CodeEvent()
}
