/*
 * Backs the history screen for one group by watching the group and its picture history together
 * and copying each pair into state, which also ends loading. If the group turns null after loading
 * has ended, it asks the screen to go back. User events become navigation actions on a shared
 * flow.
 */
package valritix.pikcha.ui.screen.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.group.repo.PictureHistoryRepository
import valritix.pikcha.ui.navigation.Routes
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val groupId: String,
    groupRepository: GroupRepository,
    historyRepository: PictureHistoryRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(HistoryState())
    val state = _state.asStateFlow()

    /**
     * With one buffer slot and DROP_OLDEST, tryEmit never suspends or fails. An action emitted
     * while nothing collects is lost, because nothing is replayed.
     */
    private val _action = MutableSharedFlow<HistoryAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val action = _action.asSharedFlow()

    init {
        viewModelScope.launch {
            // combine starts only after both flows have emitted once, then emits again whenever
            // either one changes.
            combine(groupRepository.group(groupId), historyRepository.history(groupId)) { group, history ->
                group to history
            }.collect { (group, history) ->
                // The group disappeared after it had been loaded: leave the screen.
                if (group == null && !state.value.isLoading) {
                    // isLoading is read before the update below, so a null group on the very first
                    // emission only ends loading and does not navigate.
                    _action.tryEmit(HistoryAction.NavigateBack)
                }
                _state.update {
                    it.copy(
                        isLoading = false,
                        group = group,
                        pictures = history,
                    )
                }
            }
        }
    }

    fun handleEvent(event: HistoryEvent) {
        when (event) {
            HistoryEvent.OnBack -> {
                _action.tryEmit(HistoryAction.NavigateBack)
            }

            is HistoryEvent.OnPictureClick -> _action.tryEmit(
                HistoryAction.NavigateTo(Routes.viewer(groupId, event.pictureId))
            )
        }
    }
}
