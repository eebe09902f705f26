package valritix.pikcha.ui.screen.create

import androidx.compose.runtime.Composable

/**
 * Содержимое превью экрана создания с тестовыми данными.
 */
object ComposableSingletons {

    /**
     * Blank name with only myName set; onEvent ignores everything, so input does nothing.
     */
    val lambda599082110: @Composable () -> Unit = {
        CreateScreen(
            state = CreateState(myName = "Миша"),
            onEvent = {}
        )
    }

    /**
     * Same form with the name already filled in.
     */
    val lambda1003646999: @Composable () -> Unit = {
        CreateScreen(
            state = CreateState(name = "Дача", myName = "Миша"),
            onEvent = {}
        )
    }
}
