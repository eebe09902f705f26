/*
 * Shows a screen where the user picks or shoots one image for a group, then straightens, rotates,
 * captions and sends it. The stateful PickerScreen connects the activity, the system photo picker,
 * the camera permission request and the navigation locals to a PickerViewModel. It collects the
 * view model's state and passes it to the stateless overload. That overload draws a loading screen
 * while the group is null, full-screen camera capture while isCameraOpen is set, and otherwise the
 * empty card or the editor, depending on whether selectedUri is set. Every user action goes back
 * as a PickerEvent, and one-off actions from viewModel.action are passed to handlePickerAction.
 */
package valritix.pikcha.ui.screen.picker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.group.model.PictureEdit
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.components.CircleIconButton
import valritix.pikcha.ui.components.DarkStatusBar
import valritix.pikcha.ui.components.LoadingScreen
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PillButton
import valritix.pikcha.ui.components.PillTextField
import valritix.pikcha.ui.components.PrimaryButton
import valritix.pikcha.ui.components.TopBar
import valritix.pikcha.ui.components.dashedBorder
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.roundToInt

/**
 * Выбор или съёмка картинки для группы. При первом показе сразу открывает системный пикер либо камеру
 * (в зависимости от [PickerViewModel.startsWithCamera]). Выбранную картинку можно кадрировать,
 * подписать и отправить.
 */
@Composable
fun PickerScreen(modifier: Modifier = Modifier, viewModel: PickerViewModel) {
    val activity = LocalActivity.current
    // Keyed on the activity, so setActivity runs once per distinct activity instance and not on
    // every recomposition; the returned true is not used.
    remember(activity) {
        viewModel.setActivity(activity)
        true
    }
    // Navigator, messages and resources are read here only to be handed to handlePickerAction,
    // while context serves the persistable grant and the camera permission check.
    val navigator = LocalNavigator.current
    val messages = LocalMessages.current
    val resources = LocalResources.current
    val context = LocalContext.current

    // The callback receives null when the user backs out of the system picker without choosing
    // anything.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // Просим постоянное право на чтение; если источник его не даёт, ошибка игнорируется.
        if (uri != null) {
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        // Sent in every case, so a cancelled pick arrives at the view model as OnPicked(null) and
        // the view model decides how to react.
        viewModel.handleEvent(PickerEvent.OnPicked(uri?.toString()))
    }

    // Maps the permission dialog's result to one of two events, so the view model never sees the
    // raw boolean.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.handleEvent(if (granted) PickerEvent.OnCameraReady else PickerEvent.OnCameraDenied)
    }
    // Checks the permission first, so the system dialog appears only when access is not yet
    // granted; both paths end in the same OnCameraReady event when access is available.
    val openCamera: () -> Unit = {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) viewModel.handleEvent(PickerEvent.OnCameraReady)
        else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    // Each new state value recomposes the screen through the stateless overload below.
    val state by viewModel.state.collectAsState()
    PickerScreen(
        modifier = modifier,
        state = state,
        eventHandler = viewModel::handleEvent,
    )

    // Пикер или камера открываются только при первом показе; флаг переживает пересоздание экрана.
    var pickerShown by rememberSaveable { mutableStateOf(false) }
    // The flag is set before launching, so the effect running again on a new composition finds it
    // true and opens nothing.
    LaunchedEffect(Unit) {
        if (!pickerShown) {
            pickerShown = true
            if (viewModel.startsWithCamera) openCamera()
            else picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    // collectLatest cancels the handling of an earlier action if it is still suspended when a
    // newer one arrives; the picker launcher and openCamera are passed in so an action can reopen
    // either source.
    LaunchedEffect(Unit) {
        viewModel.action.collectLatest { action ->
            handlePickerAction(picker, openCamera, messages, resources, navigator, action)
        }
    }
}

/**
 * Экран без ViewModel: всё состояние приходит в [state], события уходят в [eventHandler].
 */
@Composable
fun PickerScreen(modifier: Modifier = Modifier, state: PickerState, eventHandler: (PickerEvent) -> Unit) {
    // Until the group is loaded, only the loading screen is drawn and the early return skips the
    // send panel as well.
    val group = state.group ?: run {
        LoadingScreen(modifier)
        return
    }

    // Camera mode replaces the whole screen, and the return below keeps the picker layout from
    // being drawn under it.
    if (state.isCameraOpen) {
        DarkStatusBar(dark = true)
        // Системное «назад» закрывает камеру.
        BackHandler { eventHandler(PickerEvent.OnCameraClosed) }
        // A captured image comes back as a URI string through OnCaptured, the same shape the
        // picker delivers through OnPicked.
        CameraCapture(
            onCaptured = { uri -> eventHandler(PickerEvent.OnCaptured(uri.toString())) },
            onFailure = { eventHandler(PickerEvent.OnCameraFailed) },
            onClose = { eventHandler(PickerEvent.OnCameraClosed) },
            modifier = modifier,
        )
        return
    }

    val colors = PikchaTheme.colors
    val title = groupTitle(group)
    // Cropping drives the status bar, the black background, the panel colour, the caption field
    // and the hint colour.
    val cropping = state.selectedUri != null

    DarkStatusBar(dark = cropping)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(if (cropping) Color.Black else colors.background),
    ) {
        if (state.selectedUri != null) {
            Column(modifier = Modifier.weight(1f).statusBarsPadding()) {
                // Taking another image and opening the camera are both blocked while sending, but
                // back stays available.
                EditorTopBar(
                    onBack = { eventHandler(PickerEvent.OnBack) },
                    onChooseOther = { eventHandler(PickerEvent.OnChooseClick) },
                    onCamera = { eventHandler(PickerEvent.OnCameraClick) },
                    chooseOtherEnabled = !state.isSending,
                    title = stringResource(R.string.picker_title),
                    subtitle = stringResource(R.string.picker_subtitle, title),
                )

                // Weighted to fill the height left between the top bar and the controls; it
                // receives state.isSending as its last argument.
                PictureEditor(
                    state.selectedUri,
                    state.imageAspect,
                    state.edit,
                    stringResource(R.string.picture_description, title),
                    eventHandler,
                    Modifier.weight(1f).fillMaxWidth(),
                    state.isSending,
                )

                EditorControls(state = state, eventHandler = eventHandler)
            }
        } else {
            // The empty layout scrolls, so the square card and its buttons stay reachable when the
            // screen is short or the bottom panel takes space.
            Column(modifier = Modifier.weight(1f).statusBarsPadding().verticalScroll(rememberScrollState())) {
                TopBar(
                    onBack = { eventHandler(PickerEvent.OnBack) },
                    title = stringResource(R.string.picker_title),
                    subtitle = stringResource(R.string.picker_subtitle, title),
                )

                // Пустое состояние: карточка с двумя путями — снять или выбрать.
                Column(
                    modifier = Modifier
                        .padding(start = 16.dp, end = 16.dp, top = 8.dp)
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(colors.surfaceContainer, PikchaShapes.xl)
                        .dashedBorder(colors.outline, 28.dp)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(PikchaIcons.image, null, Modifier.size(32.dp), tint = colors.onSurfaceMuted)
                    Text(
                        stringResource(R.string.picker_empty),
                        style = PikchaTheme.type.body,
                        color = colors.onSurfaceMuted,
                        textAlign = TextAlign.Center,
                    )
                    // These two buttons send the same OnCameraClick and OnChooseClick events as
                    // the editor's top bar icons.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        PillButton(
                            text = stringResource(R.string.picker_shoot),
                            onClick = { eventHandler(PickerEvent.OnCameraClick) },
                            icon = PikchaIcons.camera,
                            height = 46.dp,
                            textStyle = PikchaTheme.type.button.copy(fontSize = 14.sp),
                            contentPadding = PaddingValues(horizontal = 18.dp),
                        )
                        PillButton(
                            text = stringResource(R.string.picker_choose),
                            onClick = { eventHandler(PickerEvent.OnChooseClick) },
                            containerColor = Color.Transparent,
                            contentColor = colors.primary,
                            height = 46.dp,
                            border = BorderStroke(1.5.dp, colors.outline),
                            textStyle = PikchaTheme.type.button.copy(fontSize = 14.sp),
                            contentPadding = PaddingValues(horizontal = 18.dp),
                        )
                    }
                }
            }
        }

        // The bottom panel is shared by both layouts and only changes colour and content with
        // cropping.
        val sheetBackground = if (cropping) EditorPanel else colors.surface

        // Navigation bar and keyboard insets keep the caption field and send button visible while
        // typing.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(sheetBackground, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 26.dp),
        ) {
            if (cropping) {
                // The caption field appears only once an image is selected, and it becomes
                // read-only while sending.
                PillTextField(
                    value = state.caption,
                    onValueChange = { eventHandler(PickerEvent.OnCaptionChange(it)) },
                    placeholder = stringResource(R.string.picker_caption_placeholder),
                    textStyle = PikchaTheme.type.body.copy(fontSize = 15.sp),
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
                    readOnly = state.isSending,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                )
            }

            // Sending needs a selected image; while a send is in progress, the button shows its
            // loading state.
            PrimaryButton(
                text = stringResource(R.string.picker_send, title),
                onClick = { eventHandler(PickerEvent.OnSendClick) },
                icon = PikchaIcons.send,
                enabled = state.selectedUri != null,
                isLoading = state.isSending,
            )

            // The hint switches to the sending text for the duration of the upload and uses the
            // muted white on the dark panel.
            Text(
                stringResource(if (state.isSending) R.string.picker_hint_sending else R.string.picker_hint),
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                style = PikchaTheme.type.label.copy(fontSize = 11.5.sp),
                color = if (cropping) EditorMuted else colors.onSurfaceMuted,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Фон нижней панели в режиме редактирования. */
private val EditorPanel = Color(0xFF161616)
/**
 * Sixty percent white, used for the subtitle, the angle label and the hint on the dark editor
 * background.
 */
private val EditorMuted = Color.White.copy(alpha = 0.6f)

/** Контурная кнопка под сценой редактора. */
@Composable
private fun EditButton(
    text: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
) = PillButton(
    text = text,
    onClick = onClick,
    contentColor = Color.White,
    icon = icon,
    containerColor = Color.Transparent,
    height = 40.dp,
    contentPadding = PaddingValues(horizontal = 15.dp),
    enabled = enabled,
    border = BorderStroke(1.5.dp, Color.White.copy(alpha = 0.3f)),
    textStyle = PikchaTheme.type.button.copy(fontSize = 13.sp),
)

/**
 * Верхняя плашка экрана, когда картинка уже выбрана: назад, группа и сразу — сделать фото либо взять
 * другое.
 */
@Composable
private fun EditorTopBar(
    onBack: () -> Unit,
    onChooseOther: () -> Unit,
    onCamera: () -> Unit,
    chooseOtherEnabled: Boolean,
    title: String,
    subtitle: String,
) {
    // The same fixed white-on-dark styling is used whatever the app theme, because this bar always
    // sits on the black editor background.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleIconButton(
            icon = PikchaIcons.back,
            contentDescription = stringResource(R.string.back),
            onClick = onBack,
            containerColor = Color.White.copy(alpha = 0.12f), contentColor = Color.White,
        )
        // The weighted column takes the width left between the buttons, so a long group name is
        // cut with an ellipsis instead of pushing the icons off screen.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = PikchaTheme.type.headline(20.sp, 24.sp),
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(subtitle, style = PikchaTheme.type.label, color = EditorMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Both circle buttons use chooseOtherEnabled, so neither can replace the image during a
        // send.
        CircleIconButton(
            icon = PikchaIcons.camera,
            contentDescription = stringResource(R.string.picker_shoot),
            onClick = onCamera,
            containerColor = Color.White.copy(alpha = 0.12f), contentColor = Color.White,
            enabled = chooseOtherEnabled,
        )
        CircleIconButton(
            icon = PikchaIcons.image,
            contentDescription = stringResource(R.string.picker_choose_other),
            onClick = onChooseOther,
            containerColor = Color.White.copy(alpha = 0.12f), contentColor = Color.White,
            enabled = chooseOtherEnabled,
        )
    }
}

/**
 * Слайдер угла и кнопки поворота и сброса под сценой.
 */
@Composable
private fun EditorControls(
    state: PickerState,
    eventHandler: (PickerEvent) -> Unit,
) {
    // The controls stay disabled until an edit exists and again while sending.
    val enabled = state.edit != null && !state.isSending
    Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the angle rounded to whole degrees, for example 12.6 becomes 13 and -2.4
            // becomes -2, inside a fixed-width label so the slider does not shift as the digits
            // change.
            Text(
                stringResource(R.string.picker_angle, state.fineAngle.roundToInt()),
                style = PikchaTheme.type.label,
                color = EditorMuted,
                modifier = Modifier.width(96.dp),
            )
            // The range is symmetric around zero, from -PictureEdit.MAX_ANGLE to
            // +PictureEdit.MAX_ANGLE, and every drag step sends the raw float as OnAngleChange;
            // the displayed value comes back through state.fineAngle.
            Slider(
                value = state.fineAngle,
                onValueChange = { eventHandler(PickerEvent.OnAngleChange(it)) },
                valueRange = -PictureEdit.MAX_ANGLE..PictureEdit.MAX_ANGLE,
                enabled = enabled,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = Color.White.copy(alpha = 0.6f),
                    inactiveTrackColor = Color.White.copy(alpha = 0.2f),
                ),
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rotation is requested only as an event; the resulting angle arrives through
            // state.edit.
            EditButton(
                text = stringResource(R.string.picker_rotate),
                icon = PikchaIcons.rotateLeft,
                enabled = enabled,
                onClick = { eventHandler(PickerEvent.OnRotateClick) },
            )
            // Reset additionally requires isEdited, so it stays disabled when there is nothing to
            // undo.
            EditButton(
                text = stringResource(R.string.picker_reset),
                icon = PikchaIcons.refresh,
                enabled = enabled && state.isEdited,
                onClick = { eventHandler(PickerEvent.OnResetClick) },
            )
        }
    }
}

/**
 * Each preview renders PickerScreen with a fixed state and a handler that ignores every event.
 */
@Composable
@Preview(showBackground = true)
private fun PickerEmptyPreview() = PikchaTheme {
    // Leaves selectedUri at its default, so the empty card layout is drawn.
    val state = PickerState(false, group = previewGroup)
    // Remembered, so the same no-op handler is passed on every recomposition.
    val onEvent = remember<(PickerEvent) -> Unit> { {} }
    PickerScreen(state = state, eventHandler = onEvent)
}

@Composable
@Preview(showBackground = true)
private fun PickerSelectedPreview() = PikchaTheme {
    // Same as the first entry, with selectedUri set.
    val state = PickerState(false, group = previewGroup, selectedUri = "content://preview")
    val onEvent = remember<(PickerEvent) -> Unit> { {} }
    PickerScreen(state = state, eventHandler = onEvent)
}

@Composable
@Preview(showBackground = true)
private fun PickerSendingPreview() = PikchaTheme {
    // With isSending set, the caption turns read-only, the edit and top bar buttons are disabled
    // and the sending hint is shown.
    val state = PickerState(false, isSending = true, group = previewGroup, selectedUri = "content://preview")
    val onEvent = remember<(PickerEvent) -> Unit> { {} }
    PickerScreen(state = state, eventHandler = onEvent)
}

/**
 * Shared by all three previews, so they all render the same group title.
 */
private val previewGroup = Group("g", "Дача", emptyList(), null, Invite("K7QF-3XT9", "", 0L), GroupStatus.Active)
