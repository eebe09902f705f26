/*
 * Renders the start screen, where the user enters a name and continues with the main button or,
 * when offered, with VK sign-in, below an animated picture of two phones that show the same image.
 * The stateful overload connects a StartViewModel: it passes the Activity in, collects StartState
 * into the stateless overload, and forwards one-off actions to handleStartAction. The stateless
 * overload draws only from the given state and reports each user input as a StartEvent, so the
 * previews can drive it with fixed states and an empty handler. Both phones in the hero read one
 * shared swap value, so their pictures cross-fade in step while the sync badge turns.
 */
package valritix.pikcha.ui.screen.start

import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.R
import valritix.pikcha.ui.components.AvatarColors
import valritix.pikcha.ui.components.Avatar
import valritix.pikcha.ui.components.LocalMessages
import valritix.pikcha.ui.components.PikchaIcons
import valritix.pikcha.ui.components.PikchaScaffold
import valritix.pikcha.ui.components.PillTextField
import valritix.pikcha.ui.components.PrimaryButton
import valritix.pikcha.ui.components.VkSignInButton
import valritix.pikcha.ui.navigation.LocalNavigator
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme
import kotlinx.coroutines.flow.collectLatest

@Composable
internal fun StartScreen(
    modifier: Modifier = Modifier,
    viewModel: StartViewModel,
) {
    // Hand the current Activity to the ViewModel once per Activity instance.
    val activity = LocalActivity.current
    // The block's return value is unused. Remember only serves here to run setActivity again when
    // the activity key changes, not on every recomposition.
    remember(activity) {
        viewModel.setActivity(activity)
        true
    }

    val navigator = LocalNavigator.current
    val messages = LocalMessages.current
    val resources = LocalResources.current

    val state by viewModel.state.collectAsState()
    // Remembering the method reference keyed on viewModel keeps the same function object across
    // recompositions. The lambdas remembered from it in the stateless overload are therefore not
    // rebuilt on each state change.
    val handleEvent = remember(viewModel) { viewModel::handleEvent }

    StartScreen(modifier, state, handleEvent)

    // Keyed on Unit, the effect starts once when the screen enters composition and keeps the
    // navigator, messages and resources it captured then. collectLatest cancels the handling of an
    // action that is still suspended when a newer action arrives.
    LaunchedEffect(Unit) {
        viewModel.action.collectLatest { action ->
            handleStartAction(action, navigator, messages, resources)
        }
    }
}

@Composable
internal fun StartScreen(
    modifier: Modifier = Modifier,
    state: StartState,
    eventHandler: (StartEvent) -> Unit,
) {
    val colors = PikchaTheme.colors
    PikchaScaffold(
        modifier = modifier,
        bottomBar = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Continue is reachable two ways, from this button and from the name field's Done
                // key, and both send the same OnContinueClick event.
                PrimaryButton(
                    text = stringResource(R.string.start_continue),
                    onClick = remember(eventHandler) { { eventHandler(StartEvent.OnContinueClick) } },
                    isLoading = state.isLoading,
                )
                // The VK row renders only when VK sign-in is available.
                if (state.canSignInWithVk) {
                    VkSignInButton(
                        onClick = remember(eventHandler) { { eventHandler(StartEvent.OnVkSignInClick) } },
                        isLoading = state.isSigningInWithVk,
                    )
                }
            }
        },
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            // Explanatory hero: two phones showing the same picture, synced.
            StartHero(modifier = Modifier.padding(top = 8.dp))
            Text(
                text = stringResource(R.string.start_title),
                modifier = Modifier.padding(start = 4.dp, top = 22.dp, end = 4.dp),
                color = colors.primary,
                style = PikchaTheme.type.headline(32.sp, 34.sp),
            )
            Text(
                text = stringResource(R.string.start_text),
                modifier = Modifier.padding(start = 4.dp, top = 10.dp, end = 4.dp),
                color = colors.onSurfaceMuted,
                style = PikchaTheme.type.body,
            )
            // The field is controlled: it shows state.name and only sends each edit as
            // OnNameChange. The text on screen changes only after the state comes back with the
            // new name.
            PillTextField(
                value = state.name,
                onValueChange = remember(eventHandler) { { eventHandler(StartEvent.OnNameChange(it)) } },
                modifier = Modifier.padding(top = 20.dp),
                label = stringResource(R.string.your_name_label),
                placeholder = stringResource(R.string.start_name_hint),
                onDone = remember(eventHandler) { { eventHandler(StartEvent.OnContinueClick) } },
            )
        }
    }
}

// Explanatory hero: two phones showing the same picture, with a spinning "sync" badge
// between them.
private val HeroPictureA = Brush.linearGradient(listOf(Color(0xFFEDB48C), Color(0xFF8E4A22)))
/**
 * Both brushes are built once at file level and shared by every phone. With linearGradient's
 * default start and end, each one shades diagonally from top-left to bottom-right.
 */
private val HeroPictureB = Brush.linearGradient(listOf(Color(0xFFF4BDB3), Color(0xFFA6473F)))

@Composable
private fun StartHero(modifier: Modifier = Modifier) {
    val colors = PikchaTheme.colors
    // Holds a picture for 2.4s, cross-fades, holds, then cross-fades back.
    val transition = rememberInfiniteTransition("hero")
    // With initial and target both 0, the keyframes alone shape the value: 0 until 2400ms, a
    // linear rise to 1 by 3000ms, held until 5400ms, then back to 0 at 6000ms. At 2700ms swap is
    // about 0.5, so picture B shows at half opacity over A. Because the cycle ends at its starting
    // value, Restart loops without a jump.
    val swap by transition.animateFloat(
        initialValue = 0f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = 6000
                0f at 2400
                1f at 3000   // cross-fades over 600ms
                1f at 5400
                0f at 6000
            },
            repeatMode = RepeatMode.Restart,
        ),
        label = "swap",
    )
    // Spin runs on the same 6000ms clock as swap, so each half turn lines up with a cross-fade. It
    // goes from 0° to 180° during 2400–3000ms and from 180° to 360° during 5400–6000ms, each
    // segment eased by FastOutSlowInEasing. The restart from 360° back to 0° looks identical, so
    // the icon never visibly jumps.
    val spin by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = 6000
                0f at 2400 using FastOutSlowInEasing
                180f at 3000
                180f at 5400 using FastOutSlowInEasing
                360f at 6000
            },
        ),
        label = "spin",
    )
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(236.dp)
            .clip(PikchaShapes.xl)
            .background(colors.surfaceContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Two 104dp phones with a 46dp gap span 254dp before each whole phone, name badge
        // included, is tilted by ±5°. The badge declared after this Row is drawn on top of it. At
        // 54dp it is wider than the 46dp gap, so it overlaps each phone by 4dp. The
        // surfaceContainer circle with 5dp padding leaves a 44dp accent disc, framed by a ring in
        // the hero's background colour.
        Row(
            horizontalArrangement = Arrangement.spacedBy(46.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HeroPhone(
                name = stringResource(R.string.start_you),
                avatar = AvatarColors(colors.accent, colors.onAccent),
                swap = swap,
                modifier = Modifier.rotate(-5f),
            )
            HeroPhone(
                name = stringResource(R.string.start_friend),
                avatar = AvatarColors(colors.primary, colors.onPrimary),
                swap = swap,
                modifier = Modifier.rotate(5f),
            )
        }
        // The "sync" badge between the phones — turns half a circle with each cross-fade.
        Box(
            modifier = Modifier
                .offset(y = (-12).dp)
                .size(54.dp)
                .background(colors.surfaceContainer, CircleShape)
                .padding(5.dp)
                .background(colors.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // With a null contentDescription, accessibility services skip the icon. The rotation
            // comes after size, so the 22dp icon turns about its centre by the spin angle.
            Icon(
                PikchaIcons.sync,
                contentDescription = null,
                modifier = Modifier
                    .size(22.dp)
                    .rotate(spin),
                tint = colors.onAccent,
            )
        }
    }
}

@Composable
private fun HeroPhone(
    name: String,
    avatar: AvatarColors,
    swap: Float,
    modifier: Modifier = Modifier,
) {
    val colors = PikchaTheme.colors
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shadow and background use the same 24dp shape, so the glow follows the rounded corners.
        // Inside the 10dp/14dp padding, the 104×176dp body leaves 84×148dp. The square picture
        // frame takes 84dp and each icon row about 16.5dp, so the content uses 133dp and the rest
        // stays empty at the bottom.
        Column(
            modifier = Modifier
                .width(104.dp)
                .height(176.dp)
                // Tinted glow around the phone.
                .shadow(elevation = 12.dp, shape = RoundedCornerShape(24.dp), ambientColor = colors.primary, spotColor = colors.primary)
                .background(colors.surface, RoundedCornerShape(24.dp))
                .border(2.dp, colors.outline, RoundedCornerShape(24.dp))
                .padding(horizontal = 10.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            HeroIconRow()
            // Picture frame with the two-state crossfade inside.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .border(3.dp, Color.White, RoundedCornerShape(14.dp))
                    .padding(3.dp)
                    .clip(RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The 3dp white border, then 3dp padding, then an 11dp clip keep the picture's
                // corners concentric with the inner edge of the 14dp border (14 − 3 = 11).
                Box(Modifier
                    .fillMaxSize()
                    .background(HeroPictureA))   // state 1 (base)
                // Alpha comes before background, so the whole B layer fades. A is always fully
                // drawn underneath: at swap 0 only A shows, and at 1 only B.
                Box(Modifier
                    .fillMaxSize()
                    .alpha(swap)
                    .background(HeroPictureB))   // state 2, cross-faded on top
            }
            HeroIconRow()
        }
        // Avatar + name badge, overlapping the phone's bottom edge.
        Row(
            modifier = Modifier
                .offset(y = (-13).dp)
                .background(colors.surface, PikchaShapes.pill)
                .border(2.dp, colors.outline, PikchaShapes.pill)
                .padding(start = 3.dp, top = 3.dp, end = 10.dp, bottom = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // name.take(1) yields the first character, or an empty string for an empty name,
            // without throwing. The badge's -13dp offset moves it up only visually, and the column
            // still reserves its full height below the phone.
            Avatar(initial = name.take(1), colors = avatar, size = 20.dp)
            Text(
                text = name,
                color = colors.primary,
                style = PikchaTheme.type.label.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}

@Composable
private fun HeroIconRow() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the four cells equal widths. In an 84dp row with three 6dp gaps, each
        // cell is (84 − 18) / 4 = 16.5dp, and aspectRatio makes it square.
        repeat(4) {
            Box(
                Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .background(PikchaTheme.colors.surfaceContainerHigh, RoundedCornerShape(5.dp)),
            )
        }
    }
}

@Preview
@Composable
private fun StartScreenPreview() {
    PikchaTheme {
        // Preview with a filled name and VK sign-in unavailable; the empty handler drops every
        // event, so nothing in the preview reacts.
        val state =
            StartState(
                isLoading = false,
                name = "Иван",
                canSignInWithVk = false,
                isSigningInWithVk = false,
            )
        // The previews call the stateless overload directly, so no ViewModel, Activity or
        // navigator is needed to render them.
        StartScreen(
            state = state,
            eventHandler = {},
        )
    }
}

@Preview
@Composable
private fun StartScreenEmptyPreview() {
    PikchaTheme(darkTheme = true) {
        // Same state but with an empty name, matching the StartState default, rendered with
        // darkTheme = true.
        val state =
            StartState(
                isLoading = false,
                name = "",
                canSignInWithVk = false,
                isSigningInWithVk = false,
            )
        StartScreen(
            state = state,
            eventHandler = {},
        )
    }
}
