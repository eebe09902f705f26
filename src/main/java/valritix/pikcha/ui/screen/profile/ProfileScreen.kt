/*
 * Shows the profile screen in two layers. The first ProfileScreen passes the current activity to
 * the view model and feeds the view model's state flow into the second overload. It also collects
 * the view model's one-off action flow to show messages and navigate back. The second
 * ProfileScreen only draws from a ProfileState and sends every user interaction to eventHandler as
 * a ProfileEvent, so previews can drive it with fixed states and a no-op handler.
 */
package valritix.pikcha.ui.screen.profile

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.ui.components.Avatar
import valritix.pikcha.ui.components.AvatarColors
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PikchaScaffold
import valritix.pikcha.ui.components.PillTextField
import valritix.pikcha.ui.components.PrimaryButton
import valritix.pikcha.ui.components.StatusCard
import valritix.pikcha.ui.components.TopBar
import valritix.pikcha.ui.components.VkSignInButton
import valritix.pikcha.ui.components.initialOf
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.theme.PikchaTheme
import kotlinx.coroutines.flow.collectLatest

/** Центрированная аватарка, имя (единственное редактируемое поле), VK-статус. */
@Composable
fun ProfileScreen(modifier: Modifier = Modifier, viewModel: ProfileViewModel) {
    val activity = LocalActivity.current
    // Because remember is keyed on activity, setActivity runs on first composition and again only
    // when the activity instance changes, not on every recomposition; the remembered true is just
    // a placeholder value.
    remember(activity) {
        viewModel.setActivity(activity)
        true
    }

    val navigator = LocalNavigator.current
    val messages = LocalMessages.current
    // Resources are read here because the action collector below runs in a coroutine, where
    // composition locals cannot be read; messages.show needs them to resolve the message text.
    val resources = LocalResources.current
    val state by viewModel.state.collectAsState()

    ProfileScreen(modifier = modifier, state = state, eventHandler = viewModel::handleEvent)

    // The Unit key starts collection once and keeps it for as long as this composable stays in
    // composition. If a new action arrives while the previous one is still being handled,
    // collectLatest cancels the old handling.
    LaunchedEffect(Unit) {
        viewModel.action.collectLatest { action ->
            when (action) {
                is ProfileAction.NavigateBack -> {
                    // Any message is shown before leaving the screen. A null message means the
                    // screen goes back without showing anything.
                    action.message?.let { messages.show(it, resources) }
                    navigator.back()
                }
                is ProfileAction.ShowMessage -> messages.show(action.text, resources)
            }
        }
    }
}

@Composable
fun ProfileScreen(
    modifier: Modifier = Modifier,
    state: ProfileState,
    eventHandler: (ProfileEvent) -> Unit,
) {
    val colors = PikchaTheme.colors

    // The save button sits in the bottom bar and shows loading while isSaving is true, so the save
    // in progress is visible.
    PikchaScaffold(
        modifier = modifier,
        topBar = {
            TopBar(title = stringResource(R.string.profile_title), onBack = { eventHandler(ProfileEvent.OnBack) })
        },
        bottomBar = {
            PrimaryButton(
                text = stringResource(R.string.save),
                isLoading = state.isSaving,
                onClick = { eventHandler(ProfileEvent.OnSaveClick) },
            )
        },
    ) {
        // Аватарка: по центру.
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar letter is taken from the current name, so it changes as the user types.
            Avatar(
                initial = initialOf(state.name),
                colors = AvatarColors(colors.accent, colors.onAccent),
                size = 118.dp,
            )
        }

        Column(modifier = Modifier.padding(start = 20.dp, top = 26.dp, end = 20.dp)) {
            // While saving, the field becomes read-only so the name cannot change under an ongoing
            // save. The keyboard's done action sends the same OnSaveClick as the button.
            PillTextField(
                value = state.name,
                onValueChange = { eventHandler(ProfileEvent.OnNameChange(it)) },
                placeholder = stringResource(R.string.profile_name_hint),
                label = stringResource(R.string.profile_name_label),
                readOnly = state.isSaving,
                onDone = { eventHandler(ProfileEvent.OnSaveClick) },
            )
            Text(
                text = stringResource(R.string.profile_name_note),
                color = colors.onSurfaceMuted,
                style = PikchaTheme.type.body.copy(fontSize = 12.5.sp),
                modifier = Modifier.padding(start = 6.dp, top = 16.dp, end = 6.dp),
            )

            // VK: либо статус «привязано», либо предложение привязать.
            if (state.vkLinked) {
                // The linked state takes precedence over the sign-in offer. If vkLinked and
                // canSignInWithVk are both false, no VK section is drawn at all.
                StatusCard(
                    title = stringResource(R.string.profile_vk_linked_title),
                    text = stringResource(R.string.profile_vk_linked_text),
                    modifier = Modifier.padding(top = 28.dp),
                    leading = { Icon(PikchaIcons.check, null, Modifier.size(20.dp), tint = colors.accent) },
                )
            } else if (state.canSignInWithVk) {
                StatusCard(
                    title = stringResource(R.string.profile_vk_title),
                    text = stringResource(R.string.profile_vk_text),
                    modifier = Modifier.padding(top = 28.dp),
                )
                // The spinner follows isSigningInWithVk, and each tap sends OnVkSignInClick to the
                // handler.
                VkSignInButton(
                    onClick = { eventHandler(ProfileEvent.OnVkSignInClick) },
                    isLoading = state.isSigningInWithVk,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
    }
}

/**
 * This base state is shared by the previews, which copy it and change only the flags that each
 * case needs.
 */
private object PreviewProvider {
    val profileState = ProfileState(
        isLoading = false,
        name = "Миша",
    )
}

@Preview
@Composable
private fun ProfilePreview() = PikchaTheme {
    ProfileScreen(state = PreviewProvider.profileState, eventHandler = {})
}

@Preview
@Composable
private fun ProfileVkPreview() = PikchaTheme {
    ProfileScreen(
        state = PreviewProvider.profileState.copy(canSignInWithVk = true, vkLinked = false),
        eventHandler = {},
    )
}

@Preview
@Composable
private fun ProfileVkLinkedPreview() = PikchaTheme {
    ProfileScreen(
        state = PreviewProvider.profileState.copy(vkLinked = true),
        eventHandler = {},
    )
}

@Preview
@Composable
private fun ProfileSavingPreview() = PikchaTheme {
    ProfileScreen(
        state = PreviewProvider.profileState.copy(isSaving = true),
        eventHandler = {},
    )
}

@Preview(showBackground = true, device = Devices.PHONE)
@Composable
private fun ProfileEmptyPreview() = PikchaTheme(darkTheme = true) {
    // This preview uses the default ProfileState with a dark theme and a phone frame, showing the
    // screen before any data is filled in.
    ProfileScreen(state = ProfileState(), eventHandler = {})
}
