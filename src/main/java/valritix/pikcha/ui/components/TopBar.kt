/*
 * Lays out a single-row header whose first item is always a circular back control, with the rest
 * of the row given to either caller-supplied row content or a title block. Navigation stays with
 * the caller through onBack, and the bar holds no state of its own.
 */
package valritix.pikcha.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.ui.theme.PikchaTheme

/** Back button followed by custom content, or else an optional title (headline + muted subtitle, ellipsized). */
@Composable
fun TopBar(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    // Horizontal padding is 16dp on both sides, but the vertical padding is uneven at 12dp top and
    // 8dp bottom. The 16dp spacedBy gap separates the back button from whatever follows it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        CircleIconButton(icon = PikchaIcons.back, contentDescription = stringResource(R.string.back), onClick = onBack)
        // Custom content takes priority over the title: if both are passed, title and subtitle are
        // ignored, and if neither is passed only the back button shows.
        if (content != null) {
            content()
        } else if (title != null) {
            // weight(1f) gives the column all the width left after the button, so long text
            // ellipsizes at the row's edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = PikchaTheme.type.headline(20.sp, 24.sp),
                    color = PikchaTheme.colors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                subtitle?.let {
                    Text(
                        text = it,
                        style = PikchaTheme.type.label,
                        color = PikchaTheme.colors.onSurfaceMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
