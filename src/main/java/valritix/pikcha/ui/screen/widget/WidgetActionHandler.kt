/*
 * Carries out each WidgetAction as a side effect: it asks WidgetPinner to pin the group's widget,
 * shows a message through MessageState, or shows an optional message and then navigates back.
 */
package valritix.pikcha.ui.screen.widget

import android.content.Context
import android.content.res.Resources
import valritix.pikcha.ui.components.MessageState
import valritix.pikcha.ui.navigation.Navigator
import valritix.pikcha.ui.widget.WidgetPinner

internal fun handleWidgetAction(
    action: WidgetAction,
    context: Context,
    viewModel: WidgetViewModel,
    navigator: Navigator,
    messages: MessageState,
    resources: Resources,
) {
    when (action) {
        is WidgetAction.RequestPinWidget -> {
            // A false result from requestPin is not handled here; it goes back into the view model
            // as OnPinUnsupported.
            if (!WidgetPinner.requestPin(context, action.groupId)) {
                viewModel.handleEvent(WidgetEvent.OnPinUnsupported)
            }
        }
        is WidgetAction.ShowMessage -> messages.show(action.text, resources)
        is WidgetAction.NavigateBack -> {
            action.message?.let { messages.show(it, resources) }
            navigator.back()
        }
    }
}
