/*
 * Shows one group picture with a top bar, a save button and an optional caption, split into a
 * stateful entry wired to a view model and a stateless overload that only renders. The stateful
 * overload collects state, forwards UI events and the permission result to handleEvent, and in one
 * long-lived effect turns the view model's one-shot actions into a permission request, a message
 * followed by back navigation, or a plain message. The stateless overload shows a loading screen
 * until both group and picture are present.
 */
package valritix.pikcha.ui.screen.viewer

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.group.model.Picture
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.common.pictureMeta
import valritix.pikcha.ui.components.CircleIconButton
import valritix.pikcha.ui.components.GroupPicture
import valritix.pikcha.ui.components.LoadingScreen
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.TopBar
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.theme.PikchaTheme
import kotlinx.coroutines.flow.collectLatest

/** Просмотр одного фото группы: автор, время, подпись и сохранение в галерею. */
@Composable
fun ViewerScreen(
    modifier: Modifier = Modifier,
    viewModel: ViewerViewModel,
) {
    val navigator = LocalNavigator.current
    val messages = LocalMessages.current
    val resources = LocalResources.current
    // State is re-read on every change, while actions come through a separate stream so each one
    // is handled once instead of on every recomposition.
    val state by viewModel.state.collectAsState()

    // Ответ системного диалога разрешения уходит во view model.
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.handleEvent(ViewerEvent.OnStoragePermission(granted))
    }

    ViewerScreen(modifier = modifier, state = state, eventHandler = viewModel::handleEvent)

    // Keyed on Unit, the collector starts once when the screen enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        viewModel.action.collectLatest { action ->
            when (action) {
                // The permission launcher's callback sends the grant result back as
                // OnStoragePermission, closing the loop this action opens.
                ViewerAction.RequestStoragePermission ->
                    storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                is ViewerAction.NavigateBack -> {
                    // The optional message is shown first, with this screen's resources, and only
                    // then is the screen popped.
                    action.message?.let { messages.show(it, resources) }
                    navigator.back()
                }
                is ViewerAction.ShowMessage -> messages.show(action.text, resources)
            }
        }
    }
}

@Composable
fun ViewerScreen(
    modifier: Modifier = Modifier,
    state: ViewerState,
    eventHandler: (ViewerEvent) -> Unit,
) {
    // Без фото показывать нечего: view model в этом случае уже уводит назад.
    val group = state.group
    val picture = state.picture
    // Either value missing shows LoadingScreen and returns early, so everything below can treat
    // group and picture as non-null.
    if (group == null || picture == null) {
        LoadingScreen(modifier)
        return
    }
    val colors = PikchaTheme.colors
    // Computed once and used both as the top bar title and inside the picture's content
    // description.
    val title = groupTitle(group)

    Column(
        modifier = modifier.fillMaxSize().background(colors.background).statusBarsPadding().navigationBarsPadding(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the top bar all width left in the row, so the download button keeps
            // its natural size at the end.
            TopBar(
                onBack = { eventHandler(ViewerEvent.OnBack) },
                modifier = Modifier.weight(1f),
                title = title,
                subtitle = LocalResources.current.pictureMeta(picture),
            )
            // isLoading follows state.isSaving, so the button shows a save in progress while the
            // view model is writing the file.
            CircleIconButton(
                icon = PikchaIcons.download,
                contentDescription = stringResource(R.string.save),
                onClick = { eventHandler(ViewerEvent.OnDownloadClick) },
                modifier = Modifier.padding(end = 16.dp),
                isLoading = state.isSaving,
            )
        }
        GroupPicture(
            url = picture.url,
            contentDescription = stringResource(R.string.picture_description, title),
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp).fillMaxWidth().aspectRatio(1f),
        )
        // Without a caption no text block is added, and the column ends at the picture.
        picture.caption?.let {
            Text(
                text = it,
                style = PikchaTheme.type.body,
                color = colors.primary,
                modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp),
            )
        }
    }
}

/**
 * Sample group used only by the preview; its values fill the Group constructor by position.
 */
private val previewGroup = Group("g", "Дача", emptyList(), null, Invite("K7QF-3XT9", "", 0L), GroupStatus.Active)

@Preview(showBackground = true)
@Composable
private fun ViewerPreview() = PikchaTheme {
    // The preview feeds the stateless overload a filled state and a no-op handler, so no view
    // model is needed.
    ViewerScreen(
        state = ViewerState(
            isLoading = false,
            group = previewGroup,
            picture = Picture("content://preview", "Миша", 0L, caption = "Закат на даче"),
        ),
        eventHandler = {},
    )
}
