/*
 * Wraps the shared PillButton with a fixed sign-in label, full width and white-on-blue colors, and
 * passes the click handler and loading flag straight through.
 */
package valritix.pikcha.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import valritix.pikcha.R

/**
 * Brand fill visible only within this file and always paired with white text.
 */
private val VkBlue = Color(0xFF0077FF)

/** Full-width VK sign-in pill in VK blue. */
@Composable
fun VkSignInButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
) {
    PillButton(
        text = stringResource(R.string.vk_sign_in),
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        containerColor = VkBlue,
        contentColor = Color.White,
        isLoading = isLoading,
    )
}
