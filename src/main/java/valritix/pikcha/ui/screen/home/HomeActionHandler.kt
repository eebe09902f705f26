/*
 * Dispatches a HomeAction to its side effect: navigation, showing a message, or sharing an invite
 * from the context; it suspends, so callers run it from a coroutine.
 */
package valritix.pikcha.ui.screen.home

import android.content.Context
import android.content.res.Resources
import valritix.pikcha.ui.common.shareInvite
import valritix.pikcha.ui.components.MessageState
import valritix.pikcha.ui.navigation.Navigator

/** Executes side effects. */
suspend fun handleHomeAction(
    action: HomeAction,
    navigator: Navigator,
    messages: MessageState,
    resources: Resources,
    context: Context,
) {
    // Each branch passes on only the action's own fields, plus the one dependency that branch
    // uses.
    when (action) {
        is HomeAction.NavigateTo -> navigator.navigate(action.route)
        is HomeAction.ShowMessage -> messages.show(action.text, resources)
        is HomeAction.ShareInvite -> context.shareInvite(action.group, action.myName)
    }
}
