/*
 * Turns each waiting-screen effect into a call on the navigator, the Android context or the
 * message host, and every WaitingAction subclass has a branch.
 */
package valritix.pikcha.ui.screen.waiting

import android.content.Context
import android.content.res.Resources
import valritix.pikcha.R
import valritix.pikcha.ui.common.MessageStyle
import valritix.pikcha.ui.common.copyToClipboard
import valritix.pikcha.ui.common.shareInvite
import valritix.pikcha.ui.components.MessageState
import valritix.pikcha.ui.navigation.Navigator

/** Despacha los [WaitingAction]: navegación, invitación, copia del código y mensajes. */
suspend fun handleWaitingAction(
  action: WaitingAction,
  navigator: Navigator,
  context: Context,
  messages: MessageState,
  resources: Resources,
) {
  when (action) {
    is WaitingAction.NavigateTo -> {
      // clearStack chooses navigateClearingStack instead of navigate, so NavigateTo(route) alone
      // takes the plain path.
      if (action.clearStack) navigator.navigateClearingStack(action.route)
      else navigator.navigate(action.route)
    }
    is WaitingAction.ShareInvite -> context.shareInvite(action.group, action.myName)
    is WaitingAction.CopyCode -> {
      context.copyToClipboard(action.code)
      // The success message formats the copied code into R.string.code_copied, whereas ShowMessage
      // passes its UiText and resources to messages.show.
      messages.show(
        text = resources.getString(R.string.code_copied, action.code),
        style = MessageStyle.Success,
      )
    }
    is WaitingAction.ShowMessage -> messages.show(action.text, resources)
  }
}
