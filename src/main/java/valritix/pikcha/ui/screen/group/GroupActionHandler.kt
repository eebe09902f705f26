/*
 * Carries out GroupAction values as side effects: it navigates through the Navigator or shows text
 * through MessageState using Resources. handle suspends, so it must be called from a coroutine.
 */
package valritix.pikcha.ui.screen.group

import android.content.res.Resources

import valritix.pikcha.ui.components.MessageState
import valritix.pikcha.ui.navigation.Navigator

class GroupActionHandler(
    private val navigator: Navigator,
    private val messages: MessageState,
    private val resources: Resources,
) {
    suspend fun handle(action: GroupAction) {
        when (action) {
            is GroupAction.NavigateTo   -> navigator.navigate(action.route)
            is GroupAction.NavigateBack -> {
                // A null message skips showing anything, but the screen still navigates back.
                action.message?.let { messages.show(it, resources) }
                navigator.back()
            }
            is GroupAction.ShowMessage  -> {
                messages.show(action.text, resources)
            }
        }
    }
}
