/*
 * Renders the screen where the user previews and styles a home-screen widget for one group. The
 * first WidgetScreen overload connects a WidgetViewModel: it passes the current activity in,
 * collects the view model's state, and forwards each emitted action to handleWidgetAction. The
 * second overload only draws the state it receives and reports clicks and setting changes as
 * WidgetEvent values through eventHandler. WidgetPreview draws a mock home screen framed by the
 * current WidgetStyle, while WidgetStyleSettings hosts the caption switch, frame swatches and
 * radius slider that emit the style events. The preview functions at the end pass fixed states
 * into the stateless overload.
 */
package valritix.pikcha.ui.screen.widget

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.model.Invite
import valritix.pikcha.domain.widget.WidgetStyle
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.components.GroupPicture
import valritix.pikcha.ui.components.LoadingScreen
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.PillButton
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PikchaScaffold
import valritix.pikcha.ui.components.PrimaryButton
import valritix.pikcha.ui.components.TopBar
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.collectLatest

/**
 * Binds the view model to the composition. All view-model access stays here, so the stateless
 * overload below can be previewed with a plain WidgetState.
 */
@Composable
fun WidgetScreen(
    modifier: Modifier = Modifier,
    viewModel: WidgetViewModel
) {
    val activity = LocalActivity.current
    // Keyed on the activity, setActivity runs on first composition and again only when the
    // activity instance changes, not on every recomposition. The remembered true serves only as
    // the block's result.
    remember(activity) { viewModel.setActivity(activity); true }

    val navigator = LocalNavigator.current
    val messages = LocalMessages.current
    val context = LocalContext.current
    val resources = LocalResources.current

    val state by viewModel.state.collectAsState()

    // Remembering the bound reference keeps one lambda instance across recompositions. The switch,
    // swatch and slider callbacks are remembered with eventHandler as a key, so they are not
    // rebuilt each frame.
    val eventHandler = remember(viewModel) { viewModel::handleEvent }

    WidgetScreen(modifier, state, eventHandler)

    // Keyed on Unit, the collector starts once when the screen enters composition and is cancelled
    // when it leaves. collectLatest cancels unfinished handling of an action as soon as a newer
    // action arrives.
    LaunchedEffect(Unit) {
        viewModel.action.collectLatest { action ->
            handleWidgetAction(action, context, viewModel, navigator, messages, resources)
        }
    }
}

@Composable
fun WidgetScreen(
    modifier: Modifier = Modifier,
    state: WidgetState,
    eventHandler: (WidgetEvent) -> Unit
) {
    // Until the group is loaded, the whole screen is replaced by LoadingScreen. The early return
    // leaves the composable with that call's Unit result.
    val group = state.group ?: return LoadingScreen(modifier)
    val colors = PikchaTheme.colors
    // Computed once and reused by the top bar, the preview caption and the picture's content
    // description.
    val title = groupTitle(group)
    // Both bottom-bar buttons send the same OnInstallClick. Only the label and styling depend on
    // isOnWidget, so the view model decides what installing means when the group already has a
    // widget.
    PikchaScaffold(
        modifier = modifier,
        topBar = { TopBar(title = stringResource(R.string.widget_title, title), onBack = { eventHandler(WidgetEvent.OnBack) }) },
        bottomBar = {
            if (state.isOnWidget) PillButton(
                text = stringResource(R.string.widget_add_another),
                onClick = { eventHandler(WidgetEvent.OnInstallClick) },
                modifier = Modifier.fillMaxWidth(),
                icon = PikchaIcons.plus,
                containerColor = colors.surfaceContainerHigh,
                contentColor = colors.primary
            )
            else PrimaryButton(
                text = stringResource(R.string.widget_install),
                onClick = { eventHandler(WidgetEvent.OnInstallClick) },
            )
            Text(
                text = stringResource(R.string.widget_confirm_hint),
                color = colors.onSurfaceMuted,
                style = PikchaTheme.type.label.copy(fontSize = 11.5.sp),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
    ) {
        WidgetPreview(
            group, title, state.style,
            Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)
        )
        WidgetStyleSettings(
            state.style, eventHandler, Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)
        )
        Text(
            text = stringResource(R.string.widget_resize_hint),
            color = colors.onSurfaceMuted,
            style = PikchaTheme.type.body.copy(fontSize = 13.sp, lineHeight = 18.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 22.dp, top = 18.dp, end = 22.dp)
        )
    }
}

/**
 * Draws a fake home screen on the primary colour: a row of placeholder icons above a square widget
 * cell. The cell shows the group picture with the chosen frame, corner radius and optional
 * caption, so each style change is visible immediately.
 */
@Composable
private fun WidgetPreview(group: Group, title: String, style: WidgetStyle, modifier: Modifier = Modifier) {
    val colors = PikchaTheme.colors
    // Translucent tint for the placeholder app icons, derived from onPrimary so it stays readable
    // on the primary background.
    val ghost = colors.onPrimary.copy(0.22f)
    val frame = style.frameColor
    val outerRadius = style.cornerRadiusDp.dp
    // With no frame colour the width is zero, so the padding below adds no inset and the picture
    // fills the whole clipped cell.
    val frameWidth = if (frame != null) WidgetStyle.FRAME_WIDTH_DP.dp else 0.dp
    // The picture's corners follow the frame's inner edge: the outer radius minus the frame width.
    // If the radius is smaller than the frame, for example 4dp radius with a 6dp frame, the result
    // is clamped to 0dp rather than going negative. Without a frame, inner equals the outer
    // radius.
    val inner = (outerRadius - frameWidth).coerceAtLeast(0.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(PikchaShapes.xl)
            .background(colors.primary)
            .padding(horizontal = 18.dp, vertical = 28.dp),
        contentAlignment = Alignment.Center
    ) {
        // Decorative circle partly outside the top-left corner
        Box(
            Modifier
                .align(Alignment.TopStart)
                .offset(x = (-78).dp, y = (-108).dp)
                .size(240.dp)
                .background(colors.onPrimary.copy(0.08f), CircleShape)
        )
        // A fixed 200dp width gives the icon row and the widget cell a stable size on any screen
        // width.
        Column(
            modifier = Modifier
                .width(200.dp)
        ) {
            Row(
                Modifier,
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The four placeholders share the row width equally through weight, and
                // aspectRatio keeps each one square.
                repeat(4) {
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .background(ghost, RoundedCornerShape(14.dp))
                    )
                }
            }
            // The cell is square. The picture box takes whatever height the caption leaves through
            // weight, so turning the caption on shrinks the picture instead of making the cell
            // taller.
            Column(
                Modifier
                    .padding(top = 14.dp)
                    .fillMaxWidth()
                    .aspectRatio(1f)
            ) {
                // The order matters. The clip shapes the cell, the background fills that shape
                // with the frame colour, and the padding insets the picture by frameWidth, so only
                // a ring of frame colour remains visible.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(outerRadius))
                        .then(if (frame != null) Modifier.background(Color(frame)) else Modifier)
                        .padding(frameWidth),
                    contentAlignment = Alignment.TopStart
                ) {
                    GroupPicture(
                        url = group.picture?.url,
                        contentDescription = stringResource(R.string.picture_description, title),
                        modifier = Modifier.fillMaxSize(),
                        shape = RoundedCornerShape(inner)
                    )
                }
                if (style.showCaption) {
                    Text(
                        text = title,
                        color = colors.onPrimary.copy(0.9f),
                        style = PikchaTheme.type.label.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp)
                    )
                }
            }
        }
    }
}

/**
 * A card of controls that hold no state of their own. Each control shows the value from style and
 * reports changes as events, so a change appears only after the state flowing back in is updated.
 */
@Composable
private fun WidgetStyleSettings(style: WidgetStyle, eventHandler: (WidgetEvent) -> Unit, modifier: Modifier = Modifier) {
    val colors = PikchaTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, PikchaShapes.xl)
            .padding(horizontal = 18.dp, vertical = 16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                SettingTitle(stringResource(R.string.widget_caption))
                Text(
                    text = stringResource(R.string.widget_caption_sub),
                    color = colors.onSurfaceMuted,
                    style = PikchaTheme.type.label
                )
            }
            Switch(
                checked = style.showCaption,
                onCheckedChange = remember(eventHandler) { { eventHandler(WidgetEvent.OnCaptionToggle(it)) } },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colors.onAccent,
                    checkedTrackColor = colors.accent,
                    uncheckedThumbColor = colors.outline,
                    uncheckedTrackColor = colors.surfaceContainerHigh,
                    uncheckedBorderColor = colors.outline
                )
            )
        }
        SettingTitle(stringResource(R.string.widget_frame), Modifier.padding(top = 20.dp, bottom = 10.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A swatch is selected when its colour equals style.frameColor. Both values are Int?,
            // so the null option is selected exactly when the style has no frame.
            FrameOptions.forEach {
                // Each swatch's click lambda is remembered per option, so it captures that
                // option's colour. For the no-frame option it sends OnFrameSelect(null).
                FrameSwatch(
                    option = it,
                    selected = style.frameColor == it.color,
                    onClick = remember(eventHandler, it) { { eventHandler(WidgetEvent.OnFrameSelect(it.color)) } }
                )
            }
        }
        Row(Modifier.padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            SettingTitle(stringResource(R.string.widget_radius), Modifier.weight(1f))
            Text(
                text = stringResource(R.string.widget_radius_value, style.cornerRadiusDp),
                color = colors.onSurfaceMuted,
                style = PikchaTheme.type.label.copy(fontWeight = FontWeight.SemiBold)
            )
        }
        // The slider reports floats, which are rounded to whole dp before the event is sent; for
        // example, 7.6 becomes 8. Its range runs from 0 to WidgetStyle.MAX_CORNER_RADIUS, so the
        // event never carries a value outside that range.
        Slider(
            value = style.cornerRadiusDp.toFloat(),
            onValueChange = remember(eventHandler) { { value: Float -> eventHandler(WidgetEvent.OnCornerRadiusChange(value.roundToInt())) } },
            valueRange = 0f..WidgetStyle.MAX_CORNER_RADIUS.toFloat(),
            colors = SliderDefaults.colors(
                thumbColor = colors.accent,
                activeTrackColor = colors.accent,
                inactiveTrackColor = colors.surfaceContainerHigh
            )
        )
    }
}

/**
 * The shared heading style for the caption, frame and radius settings.
 */
@Composable
private fun SettingTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        color = PikchaTheme.colors.primary,
        style = PikchaTheme.type.body.copy(fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold),
        modifier = modifier
    )
}

/**
 * List order sets the order of the swatches. The first entry has a null colour, meaning no frame.
 * The other colours are written as ARGB hex literals with a full alpha byte, which Kotlin types as
 * Long, so toInt converts them to the packed Int that Color(Int) expects.
 */
private val FrameOptions = listOf(
    FrameOption(null, R.string.widget_frame_none),
    FrameOption(0xFFFFFFFF.toInt(), R.string.widget_frame_white),
    FrameOption(0xFFF8F0E3.toInt(), R.string.widget_frame_cream),
    FrameOption(0xFFFFB57A.toInt(), R.string.widget_frame_peach),
    FrameOption(0xFF3A2A20.toInt(), R.string.widget_frame_coffee),
    FrameOption(0xFF000000.toInt(), R.string.widget_frame_black)
)

/**
 * The 48dp outer circle is the touch target, with radio-button semantics and the option's
 * localized name as its description. A 2.5dp border in the primary colour marks selection, and a
 * transparent border keeps the layout the same when a swatch is not selected. The 36dp inner
 * circle shows the colour itself.
 */
@Composable
private fun FrameSwatch(option: FrameOption, selected: Boolean, onClick: () -> Unit) {
    val colors = PikchaTheme.colors
    val name = stringResource(option.nameRes)
    val swatchSize = 36.dp
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .border(2.5.dp, if (selected) colors.primary else Color.Transparent, CircleShape)
            .semantics { contentDescription = name },
        contentAlignment = Alignment.Center
    ) {
        // A null colour draws the swatch in the theme background colour and adds the crossing line
        // below, so "no frame" looks different from the white option.
        val color = option.color
        Box(
            modifier = Modifier
                .size(swatchSize)
                .clip(CircleShape)
                .background(if (color != null) Color(color) else colors.background)
                .border(1.5.dp, colors.outline, CircleShape)
                .then(
                    // "No frame" option is crossed out with a diagonal line
                    if (color == null) Modifier.drawBehind {
                        // The line runs from a quarter in from the left and bottom to a quarter in
                        // from the right and top. On the 36dp swatch that is from (9, 27) to (27,
                        // 9) dp.
                        drawLine(
                            colors.onSurfaceMuted,
                            Offset(size.width * 0.25f, size.height * 0.75f),
                            Offset(size.width * 0.75f, size.height * 0.25f),
                            strokeWidth = 2.dp.toPx()
                        )
                    } else Modifier
                )
        )
    }
}

/**
 * A fixed group shared by both previews, so they differ only in their WidgetState.
 */
private val previewGroup = Group("g", "Дача", emptyList(), null, Invite("", "", 0), GroupStatus.Active)

@Preview
@Composable
private fun WidgetScreenPreview() = PikchaTheme { widgetScreenPreviewContent() }

@Preview
@Composable
private fun WidgetScreenNoFramePreview() = PikchaTheme(true) { widgetScreenNoFramePreviewContent() }

/** A loaded group that isn't on a widget yet. */
@Composable
private fun widgetScreenPreviewContent() {
    // Only isLoading and group are set. The remaining WidgetState fields keep their defaults,
    // giving the not-yet-installed layout with the install button.
    WidgetScreen(
        state = WidgetState(isLoading = false, group = previewGroup),
        eventHandler = {},
    )
}

/** A loaded group already on a widget, with its appearance settings. */
@Composable
private fun widgetScreenNoFramePreviewContent() {
    WidgetScreen(
        state = WidgetState(false, previewGroup, true, WidgetStyle(false, null, 8)),
        eventHandler = {},
    )
}
