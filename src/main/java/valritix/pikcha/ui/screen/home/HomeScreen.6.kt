package valritix.pikcha.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PillButton
import valritix.pikcha.ui.components.PulseDot
import valritix.pikcha.ui.components.dashedBorder
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

// Card for a pending group: a locked preview naming the owner, the group title,
// a pending status line and a button to cancel.
@Composable
private fun PendingGroupCard(
    group: Group,
    isCancelling: Boolean,
    onCancel: () -> Unit,
) {
    val pk = PikchaTheme.colors
    val owner = group.owner
    // A missing owner yields an empty name rather than null, so both the locked message and the
    // status line still format, just without a name.
    val ownerName = owner?.name.orEmpty()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dashedBorder(pk.outline, 28.dp)
            .padding(8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.25f)
                .background(pk.surfaceContainer, PikchaShapes.L)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        ) {
            Icon(
                PikchaIcons.lock,
                contentDescription = null,
                tint = pk.onSurfaceMuted,
                modifier = Modifier.size(30.dp),
            )
            Text(
                text = stringResource(R.string.home_pending_locked, ownerName),
                color = pk.onSurfaceMuted,
                style = PikchaTheme.type.body.copy(fontSize = 13.sp, lineHeight = 18.sp),
                textAlign = TextAlign.Center,
            )
        }

        Row(
            modifier = Modifier
                .padding(start = 10.dp, top = 12.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = group.groupTitle(),
                    color = pk.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = PikchaTheme.type.headline(18.sp, 22.sp),
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    PulseDot(size = 8.dp)
                    Text(
                        text = stringResource(R.string.home_pending_status, ownerName),
                        color = pk.onSurfaceMuted,
                        style = PikchaTheme.type.label,
                    )
                }
            }
            // The button's loading state follows isCancelling, so the caller must reset that flag
            // when the cancel ends or fails.
            PillButton(
                label = stringResource(R.string.cancel),
                onClick = onCancel,
                height = 44.dp,
                containerColor = Color.Transparent,
                contentColor = pk.primary,
                contentPadding = PaddingValues(horizontal = 16.dp),
                textStyle = PikchaTheme.type.button.copy(fontSize = 13.5.sp),
                loading = isCancelling,
            )
        }
    }
}
