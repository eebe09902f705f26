/*
 * A closed set of actions: two launch requests, going back with an optional message, and showing a
 * message.
 */
package valritix.pikcha.ui.screen.picker

import valritix.pikcha.ui.common.UiText

sealed class PickerAction {
    data object LaunchCamera : PickerAction()

    data object LaunchPhotoPicker : PickerAction()

    data class NavigateBack(val message: UiText? = null) : PickerAction()

    data class ShowMessage(val text: UiText) : PickerAction()
}
