package valritix.pikcha.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PrimaryButton
import valritix.pikcha.ui.components.dashedBorder
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

// Empty-state block: a dashed card with an icon, a title, a description
// and an invite button.
@Composable
private fun EmptyGroups(isCreating: Boolean, onInvite: () -> Unit) {
    val c = PikchaTheme.colors
    // The dashed border comes before padding so it is drawn at the card's outer edge and the
    // padding insets the content inside it. Swapping the two would draw the border around the
    // content only.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dashedBorder(c.outline, 28.dp)
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 64dp tile with a centred 28dp icon leaves 18dp on each side.
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(c.surfaceContainerHigh, PikchaShapes.l),
            contentAlignment = Alignment.Center,
        ) {
            // The null content description marks the icon as decorative, so accessibility services
            // skip it and the title text carries the meaning.
            Icon(PikchaIcons.image, null, Modifier.size(28.dp), tint = c.primary)
        }
        Text(
            text = stringResource(R.string.home_empty_title),
            color = c.primary,
            style = PikchaTheme.type.headline(20.sp),
            textAlign = TextAlign.Center,
        )
        // This adds to the card's 20dp padding, so the description wraps 44dp in from each card
        // edge.
        Text(
            text = stringResource(R.string.home_empty_text),
            color = c.onSurfaceMuted,
            textAlign = TextAlign.Center,
            style = PikchaTheme.type.body.copy(fontSize = 13.5.sp, lineHeight = 19.sp),
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        // The isCreating value is handed to the button as its submitting state.
        PrimaryButton(
            label = stringResource(R.string.home_empty_invite),
            onClick = onInvite,
            isSubmitting = isCreating,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
