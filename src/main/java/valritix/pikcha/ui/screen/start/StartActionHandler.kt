/*
 * Turns a StartAction into its effect: NavigateTo goes to the navigator, and ShowMessage goes to
 * the message state along with the resources.
 */
package valritix.pikcha.ui.screen.start

import android.content.res.Resources
import valritix.pikcha.ui.components.MessageState
import valritix.pikcha.ui.navigation.Navigator

// Navigates or shows a message for an action emitted by the start screen.
internal fun handleStartAction(
    action: StartAction,
    navigator: Navigator,
    messages: MessageState,
    resources: Resources,
) {
    // The when is exhaustive over the sealed class, so a new StartAction subtype needs a branch
    // here.
    when (action) {
        is StartAction.NavigateTo ->
            if (action.clearStack) {
                navigator.navigateClearingStack(action.route)
            } else {
                navigator.navigate(action.route)
            }

        is StartAction.ShowMessage ->
            messages.show(
                action.text,
                resources,
            )
    }
}
