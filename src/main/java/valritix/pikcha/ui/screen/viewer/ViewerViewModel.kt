/*
 * Drives a single-picture viewer. It merges the group stream with the group's picture history into
 * a state flow, picking the picture whose id matches, and turns UI events into one-shot actions:
 * navigating back, asking for storage permission, or showing a save message. Saving reads the
 * picture from the current state, so it does nothing until a picture has been found.
 */
package valritix.pikcha.ui.screen.viewer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.R
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.group.repo.PictureHistoryRepository
import valritix.pikcha.domain.group.repo.PictureSaver
import valritix.pikcha.ui.common.successText
import valritix.pikcha.ui.common.uiText
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Shows a single picture of a group. The picture is the group's current picture when its id matches
 * `pictureId`, otherwise the matching entry of the group's cached history.
 */
class ViewerViewModel(
    groupId: String,
    private val pictureId: String,
    groupRepository: GroupRepository,
    historyRepository: PictureHistoryRepository,
    private val saver: PictureSaver,
) : ViewModel() {
    private val _state = MutableStateFlow(ViewerState())
    val state: StateFlow<ViewerState> = _state.asStateFlow()

    /**
     * With one extra slot and DROP_OLDEST, tryEmit always succeeds; if the collector lags, an
     * older pending action is replaced by the newer one.
     */
    private val _action = MutableSharedFlow<ViewerAction>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val action: SharedFlow<ViewerAction> = _action.asSharedFlow()

    init {
        viewModelScope.launch {
            // combine runs only after both sources have emitted once, so isLoading stays true
            // until then; each later emission from either source recomputes the shown picture.
            combine(groupRepository.group(groupId), historyRepository.history(groupId)) { group, history ->
                val shown = group?.picture?.takeIf { it.id == pictureId }
                    ?: history.firstOrNull { it.id == pictureId }
                group to shown
            }.collect { (group, shown) ->
                // Keep the last shown picture if it drops out of both sources; go back if none was ever found.
                val picture = shown ?: _state.value.picture
                // The state is still updated below with a null picture, and this back action
                // repeats on every emission while nothing has been found.
                if (picture == null) _action.tryEmit(ViewerAction.NavigateBack(uiText(R.string.viewer_not_found)))
                _state.update { it.copy(isLoading = false, group = group, picture = picture) }
            }
        }
    }

    fun handleEvent(event: ViewerEvent) {
        when (event) {
            ViewerEvent.OnBack -> _action.tryEmit(ViewerAction.NavigateBack())
            // When permission is needed, the UI is expected to answer with OnStoragePermission,
            // which either saves or reports failure.
            ViewerEvent.OnDownloadClick -> if (saver.needsStoragePermission) {
                _action.tryEmit(ViewerAction.RequestStoragePermission)
            } else {
                save()
            }

            is ViewerEvent.OnStoragePermission -> {
                if (event.granted) {
                    save()
                } else {
                    _action.tryEmit(ViewerAction.ShowMessage(uiText(R.string.viewer_save_failed)))
                }
            }
        }
    }

    private fun save() {
        val picture = _state.value.picture ?: return
        // viewModelScope runs launch immediately on the main thread, so isSaving is set before a
        // repeated click arrives and the duplicate save is skipped.
        if (_state.value.isSaving) return
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true) }
            val result = saver.save(picture)
            val message = if (result.isSuccess) {
                successText(R.string.viewer_saved)
            } else {
                uiText(R.string.viewer_save_failed)
            }
            _action.tryEmit(ViewerAction.ShowMessage(message))
            _state.update { it.copy(isSaving = false) }
        }
    }
}
