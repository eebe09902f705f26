/*
 * Shows a rounded pill holding an icon and a localized offline message, which fades and grows in
 * or out whenever `visible` changes. AnimatedVisibility keeps the pill on screen through the exit
 * animation and removes it afterwards, so callers only need to flip the flag. The caller's
 * modifier goes on the animated container, not on the pill. All colours and text styles come from
 * the surrounding MaterialTheme.
 */
package valritix.pikcha.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import valritix.pikcha.R
import valritix.pikcha.ui.theme.PikchaTheme

/**
 * Pastilla que aparece/desaparece con fluidez según [visible], para avisar de la falta de
 * conexión a internet.
 */
@Composable
fun OfflineBanner(visible: Boolean, modifier: Modifier = Modifier) {
    // Entering pairs a fade with vertical expansion and leaving reverses both, so the layout
    // around the banner grows and shrinks smoothly instead of jumping.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
        modifier = modifier,
    ) {
        // Modifier order matters here: clip comes before background so the fill is cut to the
        // circle shape. The border reuses CircleShape so the outline matches the fill. Padding
        // comes last so it adds space inside the border. On a row wider than it is tall,
        // CircleShape gives semicircular ends.
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A null contentDescription makes accessibility services skip the icon, since the text
            // next to it already carries the message.
            Icon(
                PikchaIcons.offline,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.tertiary,
                modifier = Modifier.size(16.dp),
            )
            Text(
                stringResource(R.string.label_offline_banner),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * The preview passes visible = true because with false nothing would be drawn.
 */
@Preview(showBackground = true, name = "Banner sin internet")
@Composable
private fun OfflineBannerPreview() {
    PikchaTheme {
        OfflineBanner(visible = true)
    }
}
