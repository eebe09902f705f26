package valritix.pikcha.ui.screen.picker

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import valritix.pikcha.R
import valritix.pikcha.ui.components.Spinner
import valritix.pikcha.ui.theme.PikchaTheme

object `ComposableSingletons$PictureEditorKt` {
    /**
     * Runs inside AnimatedVisibilityScope, so it is the content an AnimatedVisibility shows and
     * hides.
     */
    internal var `lambda$1162318499`: @Composable AnimatedVisibilityScope.() -> Unit = @androidx.compose.runtime.internal.ComposableTarget(applier = "androidx.compose.ui.UiComposable") @androidx.compose.runtime.internal.ComposableInferredTarget(scheme = "[androidx.compose.ui.UiComposable]") {
            // fillMaxSize with the overlay background covers the whole area behind the spinner and
            // label.
            Column(
                Modifier.fillMaxSize().background(PikchaTheme.colors.overlay),
                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Spinner and label use fixed white rather than a theme color, so they read
                // against the overlay.
                Spinner(color = Color.White, size = 28.dp)

                // spacedBy with CenterVertically centres the spinner and text as one group, 10dp
                // apart.
                Text(
                    stringResource(R.string.picker_sending),
                    color = Color.White,
                    style = PikchaTheme.type.label,
                )
            }
        }
}
