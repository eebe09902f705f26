package valritix.pikcha.ui.screen.waiting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview

/** Previews de [WaitingScreen] con distintos grupos de ejemplo. */
@Composable
@Preview(showBackground = true)
internal fun WaitingScreenPreview() {
  val state = WaitingState(
    isLoading = false,
    group = previewGroup(false, false),
  )
  // remember keeps one no-op lambda instance across recompositions, so onEvent keeps the same
  // identity.
  val onEvent: (WaitingEvent) -> Unit = remember { { _ -> } }
  WaitingScreen(state = state, onEvent = onEvent)
}

@Composable
@Preview(showBackground = true)
internal fun WaitingScreenPreviewSecond() {
  val state = WaitingState(
    isLoading = false,
    group = previewGroup(false, true),
  )
  val onEvent: (WaitingEvent) -> Unit = remember { { _ -> } }
  WaitingScreen(state = state, onEvent = onEvent)
}

@Composable
@Preview(showBackground = true)
internal fun WaitingScreenPreviewThird() {
  // This is the only preview with isMyTurn = true; the other two leave it at its default.
  val state = WaitingState(
    isLoading = false,
    group = previewGroup(true, false),
    isMyTurn = true,
  )
  val onEvent: (WaitingEvent) -> Unit = remember { { _ -> } }
  WaitingScreen(state = state, onEvent = onEvent)
}
