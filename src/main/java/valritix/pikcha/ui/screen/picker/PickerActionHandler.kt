package valritix.pikcha.ui.screen.picker

import android.content.res.Resources
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import valritix.pikcha.ui.components.MessageState
import valritix.pikcha.ui.navigation.Navigator

// Выполняет действия экрана выбора фото, которым нужен контекст экрана: системный пикер,
// шторка камеры, сообщения и навигация назад.
fun handlePickerAction(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    openCamera: () -> Unit,
    messages: MessageState,
    resources: Resources,
    navigator: Navigator,
    action: PickerAction,
) {
    // Only LaunchPhotoPicker uses the launcher. The picked Uri arrives through the launcher's
    // result callback, not through this function.
    when (action) {
        // Открыть галерею телефона (системный экран выбора фото).
        PickerAction.LaunchPhotoPicker -> launcher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )

        // Показать шторку с камерой.
        PickerAction.LaunchCamera -> openCamera()

        // Показать сообщение.
        is PickerAction.ShowMessage -> messages.show(action.text, resources)

        // Вернуться назад. Сначала показать сообщение, потом уйти назад.
        is PickerAction.NavigateBack -> {
            // A null message skips straight to navigation. Otherwise the message is shown first,
            // before back() is called.
            action.message?.let { messages.show(it, resources) }
            navigator.back()
        }
    }
}
