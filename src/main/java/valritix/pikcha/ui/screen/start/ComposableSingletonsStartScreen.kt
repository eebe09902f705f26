package valritix.pikcha.ui.screen.start

import androidx.compose.runtime.Composable

/**
 * Container for lambdas visible in previews only.
 */
object ComposableSingletonsStartScreen {
    /**
     * Preview with a filled name and VK sign-in unavailable; the empty onEvent drops every event,
     * so nothing in the preview reacts.
     */
    internal val namedPreview: @Composable () -> Unit =
        @Composable {
            val state =
                StartState(
                    isLoading = false,
                    name = "Иван",
                    canSignInWithVk = false,
                    isSigningInWithVk = false,
                )
            StartScreen(state = state, onEvent = {})
        }

    /**
     * Same state but with an empty name, matching the StartState default.
     */
    internal val emptyPreview: @Composable () -> Unit =
        @Composable {
            val state =
                StartState(
                    isLoading = false,
                    name = "",
                    canSignInWithVk = false,
                    isSigningInWithVk = false,
                )
            StartScreen(state = state, onEvent = {})
        }
}
