/*
 * Renders the form for creating something named, with one member row for the current user as
 * owner. A stateful overload binds a CreateViewModel and a stateless overload draws only from a
 * CreateState. The state flows down from the view model, and every tap or text change goes back up
 * as a CreateEvent through eventHandler. One-off CreateAction values are collected on their own
 * and turned into navigation or messages. Two previews call the stateless overload with fixed
 * state, one in the light theme and one in the dark theme.
 */
package valritix.pikcha.ui.screen.create

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.ui.components.Avatar
import valritix.pikcha.ui.components.AvatarColors
import valritix.pikcha.ui.components.GhostButton
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.PikchaScaffold
import valritix.pikcha.ui.components.PillTextField
import valritix.pikcha.ui.components.PrimaryButton
import valritix.pikcha.ui.components.TopBar
import valritix.pikcha.ui.components.initialOf
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme
import kotlinx.coroutines.flow.collectLatest

@Composable
fun CreateScreen(
    modifier: Modifier = Modifier,
    viewModel: CreateViewModel
){
    val activity = LocalActivity.current
    // Hands the current activity to the view model once per activity instance
    remember(activity) {
        viewModel.setActivity(activity)
        // The true result is never used: remember serves only to run setActivity again when the
        // activity key changes, not on every recomposition.
        true
    }

    // These composition locals are read here because .current is a composable read and cannot be
    // called inside the LaunchedEffect coroutine below, which uses all three.
    val navigator = LocalNavigator.current
    val messages = LocalMessages.current
    val resources = LocalResources.current

    // Any new state value triggers a recomposition of the stateless overload below; no initial
    // value is passed, so the flow's current value is used at first.
    val state by viewModel.state.collectAsState()
    CreateScreen(
        modifier = modifier,
        state = state,
        eventHandler = viewModel::handleEvent,
    )

    // Keyed on Unit, the collector starts once when the screen enters composition and is cancelled
    // when it leaves; recompositions do not restart it.
    LaunchedEffect(Unit) {
        // collectLatest cancels a handler that is still running if a newer action arrives.
        viewModel.action.collectLatest { action ->
            when(action){
                is CreateAction.NavigateTo -> {
                    // The replace flag decides between swapping the current destination for the
                    // route and pushing the route on top of it.
                    if(action.replace) navigator.replace(action.route) else navigator.navigate(action.route)
                }
                CreateAction.NavigateBack -> navigator.back()
                is CreateAction.ShowMessage -> messages.show(action.text, resources)
            }
        }
    }
}

/**
 * Holds no state of its own: it draws only from state and reports each interaction through
 * eventHandler, which lets the previews run it without a view model.
 */
@Composable
fun CreateScreen(
    modifier: Modifier = Modifier,
    state: CreateState,
    eventHandler: (CreateEvent) -> Unit,
){
    val colors = PikchaTheme.colors

    PikchaScaffold(
        modifier = modifier,
        topBar = {
            TopBar(
                onBack = { eventHandler(CreateEvent.OnBack)},
                title = stringResource(R.string.create_title),
            )
        },
        bottomBar = {
            PrimaryButton(
                text = stringResource(R.string.create_submit),
                onClick = { eventHandler(CreateEvent.OnCreateClick) },
                isLoading = state.isLoading
            )
            GhostButton(
                text = stringResource(R.string.create_have_code),
                onClick = { eventHandler(CreateEvent.OnHaveCodeClick)}
            )
        }
    ){
        // The content has padding on the start, end and top only; the scaffold's bottomBar holds
        // the buttons.
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp)
        ){
            // Each keystroke is sent as OnNameChange, and the field shows whatever name comes back
            // in state. The keyboard's done action sends the same OnCreateClick as the submit
            // button, so both paths reach one handler.
            PillTextField(
                value = state.name,
                onValueChange = { eventHandler(CreateEvent.OnNameChange(it))},
                label = stringResource(R.string.create_name_label),
                placeholder = stringResource(R.string.create_name_hint),
                textStyle = PikchaTheme.type.body.copy(fontSize = 16.sp),
                onDone = {
                    eventHandler(CreateEvent.OnCreateClick)
                }
            )
            Text(
                text = stringResource(R.string.create_members),
                color = colors.primary,
                style = PikchaTheme.type.body.copy(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                ),
                modifier = Modifier.padding(top = 26.dp, bottom = 10.dp)
            )
            // The member list is drawn as a single fixed row for the current user; no other
            // members are taken from state.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surfaceContainerHigh, PikchaShapes.l)
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ){
                Avatar(
                    initial = initialOf(state.myName),
                    colors = AvatarColors(colors.accent, colors.onAccent),
                    size = 36.dp
                )
                // weight(1f) makes this label fill the free width, which pushes the owner role
                // text to the far end of the row.
                Text(
                    text = stringResource(R.string.create_you),
                    color = colors.primary,
                    style = PikchaTheme.type.body,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = stringResource(R.string.role_owner),
                    color = colors.onSurfaceMuted,
                    style = PikchaTheme.type.label.copy(
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
            Text(
                text = stringResource(R.string.create_hint),
                color = colors.onSurfaceMuted,
                style = PikchaTheme.type.body.copy(
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp
                ),
                modifier = Modifier.padding(top = 14.dp, start = 6.dp, end = 6.dp)
            )
        }
    }
}


/**
 * Preview of the initial form: the name is left at its CreateState default, and only myName is set
 * so the avatar has an initial.
 */
@Preview(name="Create Empty", widthDp = 430, heightDp = 900, showBackground = true)
@Composable private fun CreatePreview() {
    PikchaTheme {
        CreateScreen(
            state = CreateState(myName = "Миша"),
            eventHandler = {}
        )
    }
}

@Preview(
    name = "Create Named | Dark", group = "Create", showBackground = true,
)
@Composable
private fun CreateNamedPreview() {
    // Dark-theme preview with a name filled in, to check the field's text and the colours in dark
    // mode.
    PikchaTheme(darkTheme = true) {
        CreateScreen(
            state = CreateState(name = "Дача", myName = "Миша"),
            eventHandler = {}
        )
    }
}
