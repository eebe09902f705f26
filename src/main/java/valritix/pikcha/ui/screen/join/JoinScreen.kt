/*
 * Renders the screen where a user joins another person's group, either from an invite link or by
 * sending the owner a join request. The stateful JoinScreen gives the view model the current
 * activity and collects its state flow. It hands that state to the stateless overload, which turns
 * clicks, keyboard done and text edits into JoinEvent values passed back through handleEvent.
 * One-shot JoinAction values from the view model's action flow are handled in a LaunchedEffect
 * that shows optional messages and drives navigation.
 */
package valritix.pikcha.ui.screen.join

import android.content.res.Configuration.UI_MODE_NIGHT_YES
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.ui.components.AvatarColors
import valritix.pikcha.ui.components.Avatar
import valritix.pikcha.ui.components.initialOf
import valritix.pikcha.ui.components.GhostButton
import valritix.pikcha.ui.components.PrimaryButton
import valritix.pikcha.ui.components.dashedBorder
import valritix.pikcha.ui.components.LoadingScreen
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PikchaScaffold
import valritix.pikcha.ui.components.PillTextField
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.navigation.Routes
import valritix.pikcha.ui.theme.PikchaTheme
import valritix.pikcha.ui.theme.textFont
import kotlinx.coroutines.flow.collectLatest

/**
 * Stateful entry point that wires a JoinViewModel to the stateless JoinScreen and carries out the
 * navigation and message actions the view model emits.
 */
@Composable
fun JoinScreen(
    modifier: Modifier = Modifier,
    viewModel: JoinViewModel,
) {
    val activity = LocalActivity.current
    // Keyed on the activity, this block runs setActivity when the screen first enters composition
    // and again only if the activity instance changes, not on every recomposition. The true is
    // just a value for remember to hold.
    remember(activity) {
        viewModel.setActivity(activity)
        true
    }

    val navigator = LocalNavigator.current
    val messages = LocalMessages.current
    val resources = LocalResources.current
    // Each new JoinState from the view model's state flow triggers a recomposition of the
    // stateless overload below.
    val state by viewModel.state.collectAsState()

    JoinScreen(
        modifier = modifier,
        state = state,
        eventHandler = viewModel::handleEvent,
    )

    // Keyed on Unit, the collector starts once while the screen stays in composition and is not
    // restarted by recomposition. collectLatest cancels handling of an earlier action if it is
    // still suspended when a newer one arrives.
    LaunchedEffect(Unit) {
        viewModel.action.collectLatest { action ->
            when (action) {
                is JoinAction.NavigateTo -> {
                    // Any message is resolved with the screen's resources and shown before the
                    // navigation call, so it is raised before the screen moves on.
                    action.message?.let { messages.show(it, resources) }
                    if (action.clearStack) navigator.navigateClearingStack(action.route)
                    else navigator.navigate(action.route)
                }
                is JoinAction.OpenGroup -> {
                    action.message?.let { messages.show(it, resources) }
                    // The stack is first reset to the home route and the group route is then
                    // pushed on top, so the opened group sits directly above home.
                    navigator.navigateClearingStack("home")
                    navigator.navigate(Routes.group(action.groupId))
                }
                is JoinAction.NavigateBack -> {
                    // A message sent with NavigateBack is shown before the screen pops itself.
                    action.message?.let { messages.show(it, resources) }
                    navigator.back()
                }
                is JoinAction.ShowMessage -> messages.show(action.text, resources)
            }
        }
    }
}

/**
 * Stateless overload that draws purely from JoinState and reports every interaction through
 * eventHandler. The join button and the name field's done action both send the same OnJoin event.
 */
@Composable
fun JoinScreen(
    modifier: Modifier = Modifier,
    state: JoinState,
    eventHandler: (JoinEvent) -> Unit,
) {
    // While loading, only the loading screen is composed and the early return skips the scaffold,
    // including its bottom bar.
    if (state.isLoading) {
        LoadingScreen(modifier = modifier)
        return
    }

    val colors = PikchaTheme.colors

    // The bottom bar's first button switches between link and request wording based on isLink. It
    // shows a progress state while isSending is true.
    PikchaScaffold(
        modifier = modifier,
        bottomBar = {
            PrimaryButton(
                text = stringResource(
                    if (state.isLink) R.string.join_link_button else R.string.join_request,
                ),
                onClick = { eventHandler(JoinEvent.OnJoin) },
                isLoading = state.isSending,
            )
            if (!state.isLink) {
                // The no-wait note appears only for requests, not links, and names the owner.
                Text(
                    text = stringResource(R.string.join_no_wait, state.ownerName),
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.onSurfaceMuted,
                    textAlign = TextAlign.Center,
                    style = PikchaTheme.type.label.copy(lineHeight = 17.sp),
                )
            }
            GhostButton(
                text = stringResource(R.string.join_not_me),
                onClick = { eventHandler(JoinEvent.OnNotMe) },
            )
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 14.dp, end = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // owner avatar + ghost slot
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar's 4dp border uses the background colour, so the overlapping slot next
                // to it looks cut out of the avatar's edge.
                Avatar(
                    initial = initialOf(state.ownerName),
                    colors = AvatarColors(colors.primary, colors.onPrimary),
                    size = 64.dp,
                    borderColor = colors.background,
                    borderWidth = 4.dp,
                )
                // The 58dp slot is shifted 12dp left to overlap the 64dp avatar. Its dashed border
                // uses a 29dp radius, half of 58, so the dashes follow the circle.
                Box(
                    modifier = Modifier
                        .offset(x = (-12).dp)
                        .size(58.dp)
                        .background(colors.background, CircleShape)
                        .dashedBorder(colors.onSurfaceMuted, 29.dp, 2.5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.join_slot_you),
                        color = colors.onSurfaceMuted,
                        fontSize = with(LocalDensity.current) { 15.dp.toSp() },
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = textFont,
                    )
                }
            }

            // The title includes the owner's name and uses a 28sp headline with 31sp line height.
            Text(
                text = stringResource(R.string.join_title, state.ownerName),
                modifier = Modifier.padding(top = 16.dp),
                color = colors.primary,
                textAlign = TextAlign.Center,
                style = PikchaTheme.type.headline(28.sp, 31.sp),
            )

            // placeholder de contenido
            Column(
                modifier = Modifier
                    .padding(horizontal = 32.dp, vertical = 18.dp)
                    .fillMaxWidth()
                    .aspectRatio(1.25f)
                    .background(colors.surfaceContainer, RoundedCornerShape(24.dp))
                    .dashedBorder(colors.outline, 24.dp)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The card's height follows its width at a 1.25 ratio after the 32dp side padding,
                // so 300dp of width gives 240dp of height. The icon is an image for links and a
                // lock for requests.
                Icon(
                    imageVector = if (state.isLink) PikchaIcons.image else PikchaIcons.lock,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = colors.onSurfaceMuted,
                )
                // Link invites show a generic hint, while requests explain that the content stays
                // locked and name the owner.
                Text(
                    text = if (state.isLink) stringResource(R.string.join_link_hint)
                    else stringResource(R.string.join_locked, state.ownerName),
                    color = colors.onSurfaceMuted,
                    textAlign = TextAlign.Center,
                    style = PikchaTheme.type.body.copy(fontSize = 12.5.sp, lineHeight = 17.sp),
                )
            }

            // campo de nombre
            PillTextField(
                value = state.name,
                onValueChange = { eventHandler(JoinEvent.OnNameChange(it)) },
                label = stringResource(R.string.your_name_label),
                placeholder = stringResource(R.string.join_name_hint, state.ownerName),
                onDone = { eventHandler(JoinEvent.OnJoin) },
            )
        }
    }
}

/**
 * Preview of a request invite with an empty name field.
 */
@Preview(name = "Código de invitación")
@Composable
private fun JoinPreview() = PikchaTheme {
    JoinScreen(
        state = JoinState(
            ownerName = "Mara",
            name = "",
            isLoading = false,
            isLink = false,
            isSending = false,
        ),
        eventHandler = {},
    )
}

/**
 * Preview of a link invite with a name already entered, showing the link wording and image icon.
 */
@Preview(name = "Link de invitación")
@Composable
private fun JoinLinkPreview() = PikchaTheme {
    JoinScreen(
        state = JoinState(
            ownerName = "Mara",
            name = "Leo",
            isLoading = false,
            isLink = true,
            isSending = false,
        ),
        eventHandler = {},
    )
}

/**
 * Dark-theme preview of a request invite with a name filled in. It sets both the preview's night
 * mode and PikchaTheme's darkTheme flag.
 */
@Preview(name = "Nombre cargado", uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun JoinFilledPreview() = PikchaTheme(darkTheme = true) {
    JoinScreen(
        state = JoinState(
            ownerName = "Mara",
            name = "Sofía",
            isLoading = false,
            isLink = false,
            isSending = false,
        ),
        eventHandler = {},
    )
}
