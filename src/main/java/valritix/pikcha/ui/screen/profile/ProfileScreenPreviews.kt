package valritix.pikcha.ui.screen.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import valritix.pikcha.ui.theme.PikchaTheme

// Пять состояний экрана: с именем, новая группа, ошибка, отправка, пусто.

@Preview(showBackground = true)
@Composable
private fun ProfileScreenPreview1() {
    PikchaTheme {
        // Only the name is set here, so this is the baseline. Each later preview changes one flag
        // from it.
        ProfileScreen(
            state = ProfileState(
                isLoading = false,
                name = "Миша",
            ),
            onEvent = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun ProfileScreenPreview2() {
    PikchaTheme {
        ProfileScreen(
            state = ProfileState(
                isLoading = false,
                name = "Миша",
                isNewGroup = true, // кнопка «Создать группу» и сноска
            ),
            onEvent = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun ProfileScreenPreview3() {
    PikchaTheme {
        ProfileScreen(
            state = ProfileState(
                isLoading = false,
                name = "Миша",
                isError = true, // ошибка
            ),
            onEvent = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun ProfileScreenPreview4() {
    PikchaTheme {
        ProfileScreen(
            state = ProfileState(
                isLoading = false,
                name = "Миша",
                isSending = true, // кнопка под спиннером
            ),
            onEvent = {},
        )
    }
}

/**
 * Only isLoading is set, so every other field keeps its ProfileState default. This gives the empty
 * state.
 */
@Preview(showBackground = true)
@Composable
private fun ProfileScreenPreview5() {
    PikchaTheme {
        ProfileScreen(
            state = ProfileState(
                isLoading = false,
            ),
            onEvent = {},
        )
    }
}
