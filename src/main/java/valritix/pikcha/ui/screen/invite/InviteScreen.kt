/*
 * Renders the invite step for a group. The stateful InviteScreen connects an InviteViewModel to a
 * stateless InviteScreen, which draws from an InviteState and reports user taps as InviteEvent
 * values. The view model's state flow drives the layout. Its separate action flow carries one-off
 * effects back to the composable, which either opens sharing through the context or steps back
 * with the navigator. Until the state holds a group, only a loading screen appears, and two
 * previews render the stateless screen with fixed sample data.
 */
package valritix.pikcha.ui.screen.invite

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.common.shareInvite
import valritix.pikcha.ui.components.GhostButton
import valritix.pikcha.ui.components.LoadingScreen
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PikchaScaffold
import valritix.pikcha.ui.components.PrimaryButton
import valritix.pikcha.ui.components.TopBar
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme
import kotlinx.coroutines.flow.collectLatest

@Composable
fun InviteScreen(
    modifier: Modifier = Modifier,
    viewModel: InviteViewModel,
) {
    val activity = LocalActivity.current
    // Hands the current activity to the view model whenever it changes
    remember(activity) {
        viewModel.setActivity(activity)
        // The block's value is discarded. Remember reruns the block only when the activity key
        // differs, so setActivity is not called again on every recomposition.
        true
    }

    val navigator = LocalNavigator.current
    val context = LocalContext.current
    // Each new state emission triggers recomposition, so a group that arrives later replaces the
    // loading screen.
    val state by viewModel.state.collectAsState()

    InviteScreen(modifier, state, viewModel::handleEvent)

    // Keyed on Unit, this collector starts once when the screen enters composition and stops when
    // it leaves. collectLatest cancels handling of an action that is still running if a newer
    // action arrives.
    LaunchedEffect(Unit) {
        viewModel.action.collectLatest { action ->
            when (action) {
                is InviteAction.ShareInvite -> {
                    context.shareInvite(
                        action.group,
                        action.myName,
                    )
                }
                InviteAction.NavigateBack -> navigator.back()
            }
        }
    }
}

/**
 * This stateless overload can be driven by previews or tests with any state and any handler, and
 * the handler receives every button tap as an event.
 */
@Composable
fun InviteScreen(
    modifier: Modifier = Modifier,
    state: InviteState,
    eventHandler: (InviteEvent) -> Unit,
) {
    val group = state.group
    // The early return skips the whole scaffold, so everything below can treat group as non-null
    // and read its invite code.
    if (group == null) {
        LoadingScreen(modifier)
        return
    }
    val colors = PikchaTheme.colors

    PikchaScaffold(
        modifier = modifier,
        topBar = {
            TopBar(
                onBack = { eventHandler(InviteEvent.OnBack) },
                title = stringResource(R.string.invite_title),
            )
        },
        bottomBar = {
            PrimaryButton(
                text = stringResource(R.string.invite_share),
                onClick = { eventHandler(InviteEvent.OnShareClick) },
                icon = PikchaIcons.share,
            )
            GhostButton(
                text = stringResource(R.string.later),
                onClick = { eventHandler(InviteEvent.OnLaterClick) },
            )
        },
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The headline depends on isNewGroup: a new group gets the plain text, while an
            // existing group passes its title into the formatted string.
            Text(
                text = if (state.isNewGroup) {
                    stringResource(R.string.invite_new_group)
                } else {
                    stringResource(R.string.invite_existing_group, groupTitle(group))
                },
                color = colors.primary,
                style = PikchaTheme.type.headline(27.sp, 30.sp),
            )
            Text(
                text = stringResource(R.string.invite_text),
                color = colors.onSurfaceMuted,
                style = PikchaTheme.type.body,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        // The code card is centred below the text column. The background comes before the padding
        // in the modifier chain, so the padding falls inside the coloured card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 28.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .background(colors.surface, PikchaShapes.xl)
                    .padding(horizontal = 36.dp, vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The caption is upper-cased at runtime after the resource lookup, so each
                // translation only needs to be stored in normal case.
                Text(
                    text = stringResource(R.string.invite_code_caption).uppercase(),
                    color = colors.onSurfaceMuted,
                    textAlign = TextAlign.Center,
                    style = PikchaTheme.type.label.copy(
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    ),
                )
                Text(
                    text = group.invite.code,
                    color = colors.primary,
                    style = PikchaTheme.type.headline(34.sp).copy(letterSpacing = 2.sp),
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

/**
 * This fixed sample group is shared by both previews. The positional null fills the parameter
 * between members and invite.
 */
private val previewGroup = Group(
    id = "g",
    name = "Дача",
    members = emptyList(),
    null,
    invite = Invite(code = "K7QF-3XT9", link = "", expiresAt = 0),
    status = GroupStatus.Active,
)

/**
 * This preview shows the new-group headline.
 */
@Preview(name = "Создание группы")
@Composable
private fun InviteNewPreview() = PikchaTheme {
    InviteScreen(
        state = InviteState(group = previewGroup, isNewGroup = true),
        eventHandler = {},
    )
}

/**
 * This preview shows the existing-group headline, with the sample group's title passed into the
 * formatted string.
 */
@Preview(name = "Добавить участника")
@Composable
private fun InviteExistingPreview() = PikchaTheme {
    InviteScreen(
        state = InviteState(group = previewGroup, isNewGroup = false),
        eventHandler = {},
    )
}
