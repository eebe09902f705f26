/*
 * Shows a screen for entering a code and connects it to CodeViewModel. The stateful overload
 * collects the view model's state, passes UI events through, and carries out the one-shot actions
 * it emits: messages, navigation forward and back. The stateless overload draws everything from a
 * CodeState and reports input only as CodeEvent values. Text edits, paste, submit and back all
 * travel as events into the view model. Paste leaves the layout without text and gets the
 * clipboard content filled in by the stateful overload.
 */
package valritix.pikcha.ui.screen.code

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.ui.common.readClipboard
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PikchaScaffold
import valritix.pikcha.ui.components.PillButton
import valritix.pikcha.ui.components.PillTextField
import valritix.pikcha.ui.components.PrimaryButton
import valritix.pikcha.ui.components.TopBar
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme
import kotlinx.coroutines.flow.collectLatest

@Composable
fun CodeScreen(
    modifier: Modifier = Modifier,
    viewModel: CodeViewModel
) {
    val activity = LocalActivity.current
    // Hands the current activity to the view model once per activity instance.
    remember(activity) {
        // This runs during composition, so the view model gets the activity before any effect or
        // user event from this composition reaches it.
        viewModel.setActivity(activity)
        true
    }
    val navigator = LocalNavigator.current
    val messages = LocalMessages.current

    val context = LocalContext.current
    val resources = LocalResources.current

    // Each new state value recomposes this screen, and the snapshot is passed down to the
    // stateless overload.
    val state by viewModel.state.collectAsState()

    CodeScreen(
        modifier = modifier,
        state = state,
        eventHandler = { event ->
            when (event) {
                // The paste button sends no text; the clipboard is read here, where the context is at hand.
                is CodeEvent.OnPaste -> viewModel.handleEvent(CodeEvent.OnPaste(context.readClipboard()))
                else -> viewModel.handleEvent(event)
            }
        }
    )
    // Keyed on Unit, so collection starts once for as long as this screen stays in composition and
    // is not restarted on recomposition. With collectLatest, a handler still running when the next
    // action arrives is cancelled.
    LaunchedEffect(Unit) {
        viewModel.action.collectLatest { action ->
            when (action) {
                is CodeAction.ShowMessage -> messages.show(action.text, resources)
                is CodeAction.NavigateTo -> navigator.navigate(action.route)
                // NavigateBack is matched by equality rather than with "is", so it is a single
                // object and carries no data.
                CodeAction.NavigateBack -> navigator.back()
            }
        }
    }
}

/**
 * Takes no view model, so previews and other callers can render it from any CodeState with any
 * handler.
 */
@Composable
fun CodeScreen(
    modifier: Modifier = Modifier,
    state: CodeState,
    eventHandler: (CodeEvent) -> Unit
) {
    val colors = PikchaTheme.colors
    // OnSubmit reaches the view model from two places: the bottom button, which is enabled only
    // while state.isComplete, and the text field's done action, which sends it without that check.
    PikchaScaffold(
        modifier = modifier,
        topBar = { TopBar(onBack = { eventHandler(CodeEvent.OnBack) }) },
        bottomBar = {
            PrimaryButton(
                text = stringResource(R.string.code_next),
                onClick = { eventHandler(CodeEvent.OnSubmit) },
                enabled = state.isComplete,
                isLoading = state.isLoading
            )
        },
    ) {
        Column(
            modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.code_title),
                style = PikchaTheme.type.headline(30.sp, 33.sp),
                color = colors.primary
            )
            Text(
                text = stringResource(R.string.code_text),
                style = PikchaTheme.type.body,
                color = colors.onSurfaceMuted,
                modifier = Modifier.padding(top = 10.dp)
            )
            // The field's value is state.code, so the text shown is whatever the view model stores
            // after each OnCodeChange, not the raw keystrokes.
            PillTextField(
                value = state.code,
                onValueChange = {
                    eventHandler(
                        CodeEvent.OnCodeChange(
                            it
                        )
                    )
                },
                label = stringResource(R.string.code_label),
                placeholder = stringResource(R.string.code_placeholder),
                modifier = Modifier.padding(top = 26.dp),
                textStyle = PikchaTheme.type.headline.copy(
                    fontSize = 26.sp,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center
                ),
                shape = PikchaShapes.l,
                contentPadding = PaddingValues(horizontal = 22.dp, vertical = 18.dp),
                capitalization = KeyboardCapitalization.Characters,
                onDone = { eventHandler(CodeEvent.OnSubmit) }
            )
            // The column aligns its children to the start, so this full-width box is what centres
            // the paste button horizontally.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                // Sends OnPaste(null). Only the stateful overload swaps the null for the clipboard
                // text, so a handler given to the stateless overload directly receives the null.
                PillButton(
                    text = stringResource(R.string.code_paste),
                    icon = PikchaIcons.clipboard,
                    containerColor = Color.Transparent,
                    contentColor = colors.primary,
                    height = 44.dp,
                    border = BorderStroke(1.5.dp, colors.outline),
                    textStyle = PikchaTheme.type.button.copy(fontSize = 13.5.sp),
                    contentPadding = PaddingValues(horizontal = 18.dp),
                    onClick = { eventHandler(CodeEvent.OnPaste(null)) })
            }
        }
    }
}

@PreviewLightDark
@Composable
private fun CodeEmptyPreview() {
    // Uses CodeState's defaults, with no code entered.
    PikchaTheme { CodeScreen(state = CodeState(), eventHandler = {}) }
}

@PreviewLightDark
@Composable
private fun CodeFilledPreview() {
    // Fills the field with a six-character sample to show the spaced, centred code style.
    PikchaTheme { CodeScreen(state = CodeState(code = "AB12CD"), eventHandler = {}) }
}
