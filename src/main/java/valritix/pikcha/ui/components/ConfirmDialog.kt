/*
 * Shows a modal confirmation with a title, body text and two equal-width buttons: cancel, and a
 * confirm action drawn in the theme's error color. ConfirmDialog wraps ConfirmDialogContent in a
 * Dialog window, and the content is kept separate so the preview can draw it without a window. The
 * cancel button and any window dismissal call the same onDismiss, while the confirm button calls
 * only onConfirm, so removing the dialog after confirming is up to the caller.
 */
package valritix.pikcha.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import valritix.pikcha.R
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

/**
 * Centered confirmation dialog: heading, body, and a cancel / confirm
 * button row.
 */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest is where Compose's Dialog reports back presses and outside taps, so those
    // share onDismiss with the cancel button.
    Dialog(onDismissRequest = onDismiss) {
        ConfirmDialogContent(title, text, confirmText, onConfirm, onDismiss)
    }
}

/** The dialog body, without the window wrapper. */
@Composable
private fun ConfirmDialogContent(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = PikchaTheme.colors
    // The background is applied before the padding, so the xl shape covers the padded area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, PikchaShapes.xl)
            .padding(start = 22.dp, top = 24.dp, end = 22.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = title,
            style = PikchaTheme.type.headline(22.sp, 26.sp),
            color = colors.primary,
        )
        Text(
            text = text,
            style = PikchaTheme.type.body.copy(fontSize = 14.sp, lineHeight = 20.sp),
            color = colors.onSurfaceMuted,
        )
        // The column's 10dp spacing plus this 12dp top padding leave a 22dp gap above the buttons,
        // and the 2dp spacing leaves a thin seam between them.
        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both buttons splits the row width left after the 2dp gap equally
            // between the two.
            PillButton(
                text = stringResource(R.string.cancel),
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                containerColor = colors.surfaceContainerHigh,
                contentColor = colors.primary,
                height = 48.dp,
                shape = splitStartShape(48.dp),
                textStyle = PikchaTheme.type.button.copy(fontSize = 15.sp),
            )
            PillButton(
                text = confirmText,
                onClick = onConfirm,
                modifier = Modifier.weight(1f),
                containerColor = colors.error,
                contentColor = colors.onPrimary,
                height = 48.dp,
                shape = splitEndShape(48.dp),
                textStyle = PikchaTheme.type.button.copy(fontSize = 15.sp),
            )
        }
    }
}

@Preview
@Composable
private fun ConfirmDialogPreview() {
    PikchaTheme {
        // Draws the content without the Dialog wrapper, inside PikchaTheme so the theme's colors
        // and type apply, with no-op callbacks.
        ConfirmDialogContent(
            title = "Delete this photo?",
            text = "This moment will be removed forever. This can't be undone.",
            confirmText = "Delete",
            onConfirm = {},
            onDismiss = {},
        )
    }
}
