package valritix.pikcha.ui.screen.group

import androidx.compose.runtime.Composable

public object `ComposableSingletons$GroupScreenKt` {
  /**
   * Preview of a screen with the sample group.
   */
  internal val lambda853260719: @Composable () -> Unit = {
    GroupScreen(
      state = GroupState(false, previewGroup),
      onEvent = { },
    )
  }

  /**
   * Same sample group, with two extra flags set.
   */
  internal val lambda285182614: @Composable () -> Unit = {
    GroupScreen(
      state = GroupState(false, previewGroup, true, true),
      onEvent = { },
    )
  }

  /**
   * Date picking and selection mode, with one item selected.
   */
  internal val lambda1377501656: @Composable () -> Unit = {
    GroupScreen(
      state = GroupState(
        false,
        previewGroup,
        isPickingDate = true,
        isSelectionMode = true,
        selectedIds = setOf("a"),
        isSelectionBarVisible = true,
      ),
      onEvent = { },
    )
  }

  /**
   * Preview of the default state.
   */
  internal val lambda1915175421: @Composable () -> Unit = {
    GroupScreen(
      state = GroupState(),
      onEvent = { },
    )
  }
}
