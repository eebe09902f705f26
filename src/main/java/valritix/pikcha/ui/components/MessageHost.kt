/*
 * Shows the current message of a MessageState as an animated floating pill. MessageHost reads
 * state.current and runs an effect keyed to that message, which plays haptics, waits the message's
 * duration and then dismisses that same message. The pill's visibility follows whether a message
 * is present, and MessagePill draws its icon, text and optional action. LocalMessages lets the
 * composition share one MessageState.
 */
package valritix.pikcha.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import valritix.pikcha.ui.common.MessageStyle
import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme
import kotlinx.coroutines.delay

/**
 * Because this is a static local, replacing the provided state recomposes the whole subtree below
 * the provider. Reading it with no provider yields a fresh MessageState.
 */
val LocalMessages: ProvidableCompositionLocal<MessageState> = staticCompositionLocalOf { MessageState() }

/**
 * The floating, pill-shaped snackbar. Message text + optional inline action pill, fades/slides/scales in,
 * and gives haptic feedback for success and error messages.
 */
@Composable
fun MessageHost(state: MessageState, modifier: Modifier = Modifier) {
    val message = state.current
    val haptics = LocalHapticFeedback.current

    // Haptics + auto-dismiss timer keyed to the current message; clears itself after its duration.
    LaunchedEffect(message) {
        // A null key means nothing is shown, so there is no feedback and no timer.
        if (message == null) return@LaunchedEffect
        when (message.style) {
            MessageStyle.Success -> haptics.performHapticFeedback(HapticFeedbackType.Confirm)
            MessageStyle.Error -> haptics.performHapticFeedback(HapticFeedbackType.Reject)
            MessageStyle.Info -> Unit
        }
        // When a new message arrives, the key changes and Compose cancels this coroutine
        // mid-delay, so an old timer can never dismiss a newer message.
        delay(message.durationMillis)
        // The message itself is passed so dismiss can tell which message timed out.
        state.dismiss(message)
    }

    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // slideInVertically { it / 2 } starts the pill half its own height lower, so a 50px pill
        // rises from 25px below.
        AnimatedVisibility(
            visible = message != null,
            enter = fadeIn() +
                slideInVertically { it / 2 } +
                scaleIn(initialScale = 0.96f),
            exit = fadeOut(),
        ) {
            // Keeps the last message so it stays visible while the exit animation runs.
            var shown by remember { mutableStateOf<MessageState.Message?>(null) }
            if (message != null) shown = message
            shown?.let { current ->
                val onAction = remember(state, current) {
                    { state.dismiss(current) }
                }
                // onAction is remembered per state and message, so the pill gets the same lambda
                // across recompositions until the message changes.
                MessagePill(current, onAction)
            }
        }
    }
}

@Composable
private fun MessagePill(message: MessageState.Message, onAction: () -> Unit) {
    val colors = PikchaTheme.colors
    val isError = message.style == MessageStyle.Error
    val container = if (isError) colors.error else colors.primary
    // Text and icon use onPrimary on both the error and the primary container.
    val content = colors.onPrimary
    val icon = when (message.style) {
        MessageStyle.Success -> PikchaIcons.check
        MessageStyle.Error -> PikchaIcons.alert
        MessageStyle.Info -> null
    }
    // The outer 24dp padding comes before the background, so it is margin outside the pill. With
    // an action, the end inset drops to 6dp so the button sits close to the pill's edge.
    Row(
        modifier = Modifier
            .padding(horizontal = 24.dp)
            .background(container, PikchaShapes.pill)
            .padding(
                start = if (icon != null) 16.dp else 20.dp,
                end = if (message.action != null) 6.dp else 20.dp,
                top = 6.dp,
                bottom = 6.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = content)
        }
        // weight(1f, fill = false) lets long text wrap instead of pushing the action off-screen,
        // without stretching short messages to full width.
        Text(
            text = message.text,
            color = content,
            style = PikchaTheme.type.body.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
            modifier = Modifier
                .weight(1f, fill = false)
                .padding(vertical = 7.dp),
        )
        // Tapping the action dismisses the message first, then runs its handler. The button uses
        // the pill's colours swapped.
        message.action?.let { action ->
            PillButton(
                action.label,
                onClick = remember(onAction, action) {
                    { onAction(); action.onClick() }
                },
                containerColor = content,
                contentColor = container,
                height = 38.dp,
                textStyle = PikchaTheme.type.button.copy(fontSize = 13.sp),
                contentPadding = PaddingValues(horizontal = 14.dp),
            )
        }
    }
}
