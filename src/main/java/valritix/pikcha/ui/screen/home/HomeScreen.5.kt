package valritix.pikcha.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.common.pictureMeta
import valritix.pikcha.ui.components.AvatarStack
import valritix.pikcha.ui.components.GroupPicture
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PillButton
import valritix.pikcha.ui.components.pressable
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

/**
 * Card for one group. Every user action is reported only as a HomeEvent through eventHandler.
 */
@Composable
private fun GroupCard(
    group: Group,
    isOnWidget: Boolean,
    isUploading: Boolean,
    eventHandler: (HomeEvent) -> Unit,
) {
    val colors = PikchaTheme.colors
    val title = groupTitle(group)
    val res = LocalResources.current
    val pic = group.picture
    // Builds the caption line from the parts that exist, joined with " · ". A null caption or a
    // null pictureMeta result is dropped by listOfNotNull, and ifEmpty turns "no reactions" into
    // null, so no stray separator appears. Reactions are de-duplicated, so emojis [❤, ❤, 😂] show
    // as "❤😂". A group without a picture shows the home_only_you_meta text instead.
    val meta = if (pic != null) listOfNotNull(
        pic.caption?.let { "«$it»" },
        pictureMeta(res, pic),
        pic.reactions.map { it.emoji }.distinct().joinToString("").ifEmpty { null },
    ).joinToString(" · ") else stringResource(R.string.home_only_you_meta)
    // The whole card is tappable; the inner pill button handles its own taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .pressable({ eventHandler(HomeEvent.OpenGroup(group)) }, shape = PikchaShapes.xl, pressedScale = 0.98f)
            .background(colors.surface)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Image with the "Change" pill top-right.
        Box {
            // photoPath is null when the group has no picture.
            GroupPicture(
                photoPath = group.picture?.url,
                contentDescription = stringResource(R.string.picture_description, title),
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.25f),
                isUploading = isUploading,
            )
            // Declared after GroupPicture so the Box draws it on top of the image. It shares
            // isUploading with the picture, so both show loading together.
            PillButton(
                text = stringResource(R.string.home_change),
                onClick = { eventHandler(HomeEvent.ChangePicture(group)) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp),
                icon = PikchaIcons.refresh,
                containerColor = colors.overlay,
                contentColor = Color.White,
                height = 40.dp,
                contentPadding = PaddingValues(horizontal = 15.dp),
                textStyle = PikchaTheme.type.button.copy(fontSize = 13.sp),
                isLoading = isUploading,
            )
        }
        // Title + meta + avatars + chevron.
        Row(
            modifier = Modifier.padding(start = 10.dp, top = 12.dp, end = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight makes the text column take only the width left over, so the avatars and
            // chevron keep their size and long text ellipsizes on one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = PikchaTheme.type.headline(18.sp, 22.sp),
                    color = colors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = meta,
                    style = PikchaTheme.type.label,
                    color = colors.onSurfaceMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            AvatarStack(group.members)
            // A small chevron on the right of every card marks it as tappable.
            Icon(
                PikchaIcons.chevron,
                contentDescription = null,
                tint = colors.onSurfaceMuted,
                modifier = Modifier.size(18.dp),
            )
        }
        // Offer the widget only for groups not yet on it.
        if (!isOnWidget) {
            WidgetBanner(onInstall = { eventHandler(HomeEvent.InstallWidget(group)) })
        }
    }
}
