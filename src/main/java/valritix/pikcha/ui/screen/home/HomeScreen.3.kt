package valritix.pikcha.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.ui.components.AvatarColors
import valritix.pikcha.ui.components.Avatar
import valritix.pikcha.ui.components.initialOf
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.pressable
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

// Header of the home screen: the app name, the profile avatar and the
// menu button with its dropdown items.
@Composable
private fun HomeHeader(
    state: HomeState,
    eventHandler: (HomeEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = PikchaTheme.colors
    // stringResource is composable and cannot be called inside the non-composable semantics block
    // below, so both labels are resolved here first.
    val accountDescription = stringResource(R.string.home_account)
    val menuDescription = stringResource(R.string.home_menu)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 22.dp, bottom = 2.dp, start = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = colors.primary,
            style = PikchaTheme.type.headline(size = 44.sp, line = 48.sp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // The 23dp corners are half the 46dp size, so each button's outer side is fully round.
            // The 8dp inner corners and the 2dp gap make the two buttons read as one split pill.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .pressable(
                        shape = RoundedCornerShape(23.dp, 8.dp, 8.dp, 23.dp),
                        onClick = { eventHandler(HomeEvent.OnProfileClick) },
                    )
                    .background(colors.surfaceContainerHigh)
                    .padding(start = 3.dp)
                    .semantics { contentDescription = accountDescription },
                contentAlignment = Alignment.Center,
            ) {
                Avatar(
                    text = state.myName.initialOf(),
                    colors = AvatarColors(colors.accent, colors.onAccent),
                    size = 28.dp,
                )
            }
            // The button and the dropdown share this Box so the menu is placed relative to the
            // button.
            Box(contentAlignment = Alignment.TopStart) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .pressable(
                            shape = RoundedCornerShape(8.dp, 23.dp, 23.dp, 8.dp),
                            onClick = { eventHandler(HomeEvent.OnMenuToggle) },
                        )
                        .background(colors.surfaceContainerHigh)
                        .padding(end = 3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = PikchaIcons.menu,
                        contentDescription = menuDescription,
                        modifier = Modifier.size(20.dp),
                        tint = colors.primary,
                    )
                }
                // Dismissal sends the same toggle event as the button. While the menu is expanded,
                // isMenuOpen is true, so toggling closes it.
                DropdownMenu(
                    expanded = state.isMenuOpen,
                    onDismissRequest = { eventHandler(HomeEvent.OnMenuToggle) },
                    containerColor = colors.surface,
                    shape = PikchaShapes.l,
                ) {
                    // The row's text names the action, so the leading icons carry no content
                    // description.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.home_privacy), style = PikchaTheme.type.body()) },
                        onClick = { eventHandler(HomeEvent.OnPrivacyClick) },
                        leadingIcon = {
                            Icon(
                                imageVector = PikchaIcons.shield,
                                contentDescription = null,
                                tint = PikchaTheme.colors.onSurfaceVariant,
                                modifier = Modifier.size(18.dp),
                            )
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.home_terms), style = PikchaTheme.type.body()) },
                        onClick = { eventHandler(HomeEvent.OnTermsClick) },
                        leadingIcon = {
                            Icon(
                                imageVector = PikchaIcons.fileText,
                                contentDescription = null,
                                tint = PikchaTheme.colors.onSurfaceVariant,
                                modifier = Modifier.size(18.dp),
                            )
                        },
                    )
                }
            }
        }
    }
}
