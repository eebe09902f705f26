/*
 * User inputs the start screen reports: name edits, the continue tap and the VK sign-in tap,
 * passed through an OnStartEvent callback.
 */
package valritix.pikcha.ui.screen.start

/**
 * Events sent from [StartScreen].
 */
sealed class StartEvent {
    data class OnNameChange(val name: String) : StartEvent()

    data object OnContinueClick : StartEvent()

    data object OnVkSignInClick : StartEvent()
}

internal typealias OnStartEvent = (StartEvent) -> Unit
