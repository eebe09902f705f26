/*
 * Backs the waiting screen for one group by merging group, profile and widget-binding streams into
 * a single state and turning UI events into one-shot actions. The state stays loading until each
 * of the three source flows has emitted once, because combine waits for all of them. Join-request
 * approvals and rejections go to the repository, and each request is marked in requestDecisions
 * while its call runs. Events such as sharing, copying and navigation are only emitted on the
 * action flow, leaving the work to whoever collects it.
 */
package valritix.pikcha.ui.screen.waiting

import android.app.Activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import valritix.pikcha.R
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.profile.ProfileRepository
import valritix.pikcha.domain.widget.WidgetBindingRepository
import valritix.pikcha.ui.common.successText
import valritix.pikcha.ui.common.toUiText
import valritix.pikcha.ui.common.uiText
import valritix.pikcha.ui.components.RequestDecision
import valritix.pikcha.ui.navigation.Routes

import java.lang.ref.WeakReference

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

class WaitingViewModel(
    private val groupId: String,
    private val groupRepository: GroupRepository,
    profileRepository: ProfileRepository,
    widgetBindingRepository: WidgetBindingRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(WaitingState())
    val state: StateFlow<WaitingState> = _state.asStateFlow()

    /**
     * Holds no replay, so actions emitted with no collector are lost. While a collector lags, only
     * the newest undelivered action is kept, so tryEmit never suspends.
     */
    private val _action = MutableSharedFlow<WaitingAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val action: SharedFlow<WaitingAction> = _action.asSharedFlow()

    /**
     * Weak, so the view model does not keep a destroyed activity alive.
     */
    private var weakActivity: WeakReference<Activity?> = WeakReference(null)

    init {
        viewModelScope.launch {
            combine(
                groupRepository.group(groupId),
                profileRepository.profile,
                widgetBindingRepository.bindings,
            ) { group, profile, bindings ->
                Triple(group, profile?.name.orEmpty(), bindings.values.contains(groupId))
            }.collect { (group, name, onWidget) ->
                _state.update {
                    it.copy(
                        isLoading = false,
                        group = group,
                        myName = name,
                        isOnWidget = onWidget,
                    )
                }
            }
        }
    }

    fun setActivity(activity: Activity?) {
        weakActivity = WeakReference(activity)
    }

    fun handleEvent(event: WaitingEvent) {
        val group = _state.value.group
        when (event) {
            // Before the first group emission, group is null, so invite and copy events do
            // nothing.
            WaitingEvent.OnInviteMore -> group?.let {
                _action.tryEmit(WaitingAction.ShareInvite(it, _state.value.myName))
            }
            WaitingEvent.OnCopyCode -> group?.let {
                _action.tryEmit(WaitingAction.CopyCode(it.invite.code))
            }
            is WaitingEvent.OnApprove -> decide(event.requestId, RequestDecision.Approve)
            is WaitingEvent.OnReject -> decide(event.requestId, RequestDecision.Reject)
            WaitingEvent.OnPickPicture -> _action.tryEmit(
                WaitingAction.NavigateTo(Routes.picker(groupId))
            )
            WaitingEvent.OnPlaceWidget -> _action.tryEmit(
                WaitingAction.NavigateTo(Routes.widget(groupId))
            )
            WaitingEvent.OnFinish -> _action.tryEmit(
                WaitingAction.NavigateTo("home", true)
            )
        }
    }

    private fun decide(requestId: String, decision: RequestDecision) {
        // Ignores a second tap on a request whose decision is still in flight, since its key stays
        // in the map until the repository call returns.
        if (_state.value.requestDecisions.containsKey(requestId)) return
        // The name is read before the call, while the request is still listed. An unknown id gives
        // an empty name.
        val name = _state.value.group?.joinRequests
            ?.firstOrNull { it.id == requestId }?.name.orEmpty()

        viewModelScope.launch {
            _state.update { it.copy(requestDecisions = it.requestDecisions + (requestId to decision)) }
            val result = when (decision) {
                RequestDecision.Approve ->
                    groupRepository.approveJoinRequest(groupId, requestId)
                RequestDecision.Reject ->
                    groupRepository.rejectJoinRequest(groupId, requestId)
            }
            val success = when (decision) {
                RequestDecision.Approve -> successText(R.string.waiting_joined_one, name)
                RequestDecision.Reject -> uiText(R.string.request_rejected)
            }
            result.onSuccess { _action.tryEmit(WaitingAction.ShowMessage(success)) }
                .onFailure { _action.tryEmit(WaitingAction.ShowMessage(it.toUiText())) }
            // Clears the pending mark after success or failure alike, so the request can be
            // decided again if it remains.
            _state.update { it.copy(requestDecisions = it.requestDecisions - requestId) }
        }
    }
}
