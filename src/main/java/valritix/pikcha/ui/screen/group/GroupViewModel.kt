/*
 * Holds the screen state for a single group and turns user events into repository calls and
 * one-off UI actions. Five repository flows are merged into one snapshot that is copied into
 * GroupState. Incoming GroupEvents either change state directly, such as rename text or opening a
 * confirmation dialog, or launch a coroutine that sets an in-flight flag, calls the repository and
 * clears the flag afterwards. Navigation and messages leave through the action flow and not
 * through state, so each is delivered once.
 */
package valritix.pikcha.ui.screen.group

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.R
import valritix.pikcha.domain.group.PictureUploader
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.group.repo.PictureHistoryRepository
import valritix.pikcha.domain.widget.WidgetBindingRepository
import valritix.pikcha.ui.common.MessageStyle
import valritix.pikcha.ui.common.UiText
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.common.styled
import valritix.pikcha.ui.common.successText
import valritix.pikcha.ui.common.toUiText
import valritix.pikcha.ui.common.uiText
import valritix.pikcha.ui.common.withErrorCode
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

/**
 * Only groupRepository is kept as a field; the other dependencies are read once to build the
 * combined flow in init.
 */
class GroupViewModel(
    private val groupId: String,
    private val groupRepository: GroupRepository,
    historyRepository: PictureHistoryRepository,
    widgetBindingRepository: WidgetBindingRepository,
    uploader: PictureUploader,
) : ViewModel() {
    /**
     * One emission of the combined sources, already reduced to what this group needs: membership
     * tests against the widget bindings and uploads, and a count of the history.
     */
    private data class GroupSnapshot(
        val group: Group?,
        val isOnWidget: Boolean,
        val isUploading: Boolean,
        val isOffline: Boolean,
        val historyCount: Int,
    )

    private val mutableState = MutableStateFlow(GroupState())
    private var weakActivity = WeakReference<Activity?>(null)
    /**
     * With one slot and DROP_OLDEST, tryEmit never fails. If two actions arrive before the
     * collector takes the first, only the newer is kept, and actions emitted while nothing
     * collects are lost.
     */
    private val mutableAction = MutableSharedFlow<GroupAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Read-only views, so that only this class can change state or emit actions.
     */
    val state: StateFlow<GroupState> = mutableState.asStateFlow()
    val action: SharedFlow<GroupAction> = mutableAction.asSharedFlow()

    init {
        viewModelScope.launch {
            // combine emits only after all five flows have produced a value, then again whenever
            // any one of them changes.
            combine(
                groupRepository.group(groupId),
                widgetBindingRepository.bindings,
                uploader.uploading,
                groupRepository.isOffline,
                historyRepository.history(groupId),
            ) { group, bindings, uploading, offline, history ->
                GroupSnapshot(
                    group = group,
                    isOnWidget = groupId in bindings.values,
                    isUploading = groupId in uploading,
                    isOffline = offline,
                    historyCount = history.size,
                )
            }.collect { snapshot ->
                // A missing group only counts as gone once loading has finished
                // and we are not in the middle of leaving it.
                if (snapshot.group == null && !state.value.isLoading && !state.value.isLeaving) {
                    // This check runs before the update below, so it reads isLoading from the
                    // previous snapshot. isLeaving keeps a bare NavigateBack from pushing out the
                    // message-bearing one that leave() emits.
                    mutableAction.tryEmit(GroupAction.NavigateBack())
                }
                // isLoading is cleared on every snapshot, so a null group from the second snapshot
                // on triggers the navigation above.
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        group = snapshot.group,
                        isOnWidget = snapshot.isOnWidget,
                        isUploadingPicture = snapshot.isUploading,
                        historyCount = snapshot.historyCount,
                        isOffline = snapshot.isOffline,
                    )
                }
            }
        }
    }

    /**
     * Held weakly so the ViewModel does not keep an Activity alive after it is destroyed.
     */
    fun setActivity(activity: Activity?) {
        weakActivity = WeakReference(activity)
    }

    fun handleEvent(event: GroupEvent) {
        when (event) {
            GroupEvent.OnBack -> {
                // Back first closes an open rename field. While a save is in flight, cancelRename
                // does nothing, so back is ignored.
                if (state.value.isEditingName) cancelRename()
                else mutableAction.tryEmit(GroupAction.NavigateBack())
            }
            GroupEvent.OnRefresh -> refresh()
            GroupEvent.OnRenameToggle -> toggleRename()
            GroupEvent.OnRenameCancel -> cancelRename()
            is GroupEvent.OnRenameChange -> mutableState.update { it.copy(renameValue = event.name) }
            GroupEvent.OnChangePictureClick -> navigate(Routes.picker(groupId))
            GroupEvent.OnTakePictureClick -> navigate(Routes.picker(groupId, true))
            // Ignored when there is no group or no current picture.
            GroupEvent.OnPictureClick -> state.value.group?.picture?.let {
                navigate(Routes.viewer(groupId, it.id))
            }
            GroupEvent.OnHistoryClick -> navigate(Routes.history(groupId))
            is GroupEvent.OnReactionClick -> react(event.emoji)
            GroupEvent.OnWidgetClick -> navigate(Routes.widget(groupId))
            GroupEvent.OnInviteClick -> navigate(Routes.invite(groupId, false))
            is GroupEvent.OnRemoveMember -> askRemoveMember(event.memberId)
            is GroupEvent.OnApprove -> decide(event.requestId, RequestDecision.Approve)
            is GroupEvent.OnReject -> decide(event.requestId, RequestDecision.Reject)
            // These only open a dialog; the work runs on OnConfirm through confirm().
            GroupEvent.OnResetInviteClick ->
                mutableState.update { it.copy(confirm = GroupConfirm.ResetInvite) }
            GroupEvent.OnLeaveClick ->
                mutableState.update { it.copy(confirm = GroupConfirm.Leave) }
            GroupEvent.OnConfirm -> confirm()
            GroupEvent.OnDismissConfirm ->
                mutableState.update { it.copy(confirm = null) }
        }
    }

    private fun refresh() {
        // viewModelScope starts on the main dispatcher immediately, so when called from the main
        // thread the flag is set before the first suspension and a second refresh is dropped here.
        if (state.value.isRefreshing) return
        viewModelScope.launch {
            mutableState.update { it.copy(isRefreshing = true) }
            groupRepository.refresh().onFailure {
                showMessage(uiText(R.string.refresh_failed).withErrorCode(it))
            }
            // Runs after success or failure, because onFailure does not throw.
            mutableState.update { it.copy(isRefreshing = false) }
        }
    }

    /**
     * Toggles the inline rename: opens the field with the current name, or saves
     * the trimmed value. An unchanged name just closes the field, and an empty
     * one removes the name.
     */
    private fun toggleRename() {
        val current = state.value
        val group = current.group ?: return
        // Ignore toggles while a save is in flight.
        if (current.isRenaming) return
        // Opening the field seeds it with the stored name.
        if (!current.isEditingName) {
            mutableState.update {
                it.copy(isEditingName = true, renameValue = group.name)
            }
            return
        }
        val newName = current.renameValue.trim()
        // Both sides are trimmed: with renameValue " Team " and the name "Team", the field just
        // closes and no call is made.
        if (newName == group.name.trim()) {
            mutableState.update { it.copy(isEditingName = false) }
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(isRenaming = true) }
            groupRepository.renameGroup(groupId, newName)
                .onSuccess {
                    // The field closes only on success; on failure it stays open with the typed
                    // value so the user can retry.
                    mutableState.update { it.copy(isEditingName = false) }
                    showMessage(
                        successText(
                            if (newName.isEmpty()) R.string.group_name_removed
                            else R.string.group_name_saved,
                        ),
                    )
                }
                .onFailure { showMessage(it.toUiText()) }
            mutableState.update { it.copy(isRenaming = false) }
        }
    }

    /**
     * Toggles the user's reaction: tapping the current reaction clears it. Further
     * taps are ignored until the pending call completes.
     */
    private fun react(emoji: String) {
        // pendingReaction doubles as the busy marker; any non-null value blocks new taps.
        if (state.value.pendingReaction != null) return
        val adding = state.value.myReaction != emoji
        // Example: with myReaction "x", tapping "x" sends null to clear it, and tapping "y" sends
        // "y".
        val newReaction = if (adding) emoji else null
        viewModelScope.launch {
            // orEmpty turns a removal into "", so the marker is non-null even while clearing.
            mutableState.update { it.copy(pendingReaction = newReaction.orEmpty()) }
            groupRepository.react(groupId, newReaction).onFailure {
                showMessage(uiText(R.string.reaction_failed).withErrorCode(it))
            }
            mutableState.update { it.copy(pendingReaction = null) }
        }
    }

    private fun cancelRename() {
        // The field cannot be closed while its save is in flight.
        if (state.value.isRenaming) return
        mutableState.update { it.copy(isEditingName = false) }
    }

    private fun askRemoveMember(memberId: String) {
        // An unknown member id opens no dialog. The name is captured now for the success message.
        val member = state.value.group?.members.orEmpty().find { it.id == memberId } ?: return
        mutableState.update {
            it.copy(confirm = GroupConfirm.RemoveMember(memberId, member.name))
        }
    }

    private fun decide(requestId: String, decision: RequestDecision) {
        // requestDecisions tracks in-flight calls per request, so different requests can be
        // decided at the same time but one request only once.
        if (requestId in state.value.requestDecisions) return
        // Resolve the requester's name up front for the success message.
        val name = state.value.group?.joinRequests.orEmpty()
            .find { it.id == requestId }?.name.orEmpty()
        viewModelScope.launch {
            mutableState.update {
                it.copy(requestDecisions = it.requestDecisions + (requestId to decision))
            }
            val result = when (decision) {
                RequestDecision.Approve -> groupRepository.approveJoinRequest(groupId, requestId)
                RequestDecision.Reject -> groupRepository.rejectJoinRequest(groupId, requestId)
            }
            result
                .onSuccess {
                    showMessage(
                        when (decision) {
                            RequestDecision.Approve -> successText(R.string.waiting_joined_one, name)
                            RequestDecision.Reject -> uiText(R.string.request_rejected)
                        },
                    )
                }
                .onFailure { showMessage(it.toUiText()) }
            // The entry is removed whatever the outcome.
            mutableState.update {
                it.copy(requestDecisions = it.requestDecisions - requestId)
            }
        }
    }

    private fun confirm() {
        val pending = state.value.confirm ?: return
        // The dialog is cleared before the work starts, so a repeated OnConfirm finds null and
        // returns above.
        mutableState.update { it.copy(confirm = null) }
        when (pending) {
            GroupConfirm.Leave -> leave()
            is GroupConfirm.RemoveMember -> removeMember(pending)
            GroupConfirm.ResetInvite -> resetInvite()
        }
    }

    private fun removeMember(pending: GroupConfirm.RemoveMember) {
        // removingMemberIds is a per-member guard, so several members can be removed at once.
        if (pending.memberId in state.value.removingMemberIds) return
        viewModelScope.launch {
            mutableState.update {
                it.copy(removingMemberIds = it.removingMemberIds + pending.memberId)
            }
            groupRepository.removeMember(groupId, pending.memberId)
                .onSuccess {
                    showMessage(successText(R.string.group_member_removed, pending.name))
                }
                .onFailure { showMessage(it.toUiText()) }
            mutableState.update {
                it.copy(removingMemberIds = it.removingMemberIds - pending.memberId)
            }
        }
    }

    /**
     * Resets the group's invite; the success message carries the new code.
     */
    private fun resetInvite() {
        // One reset at a time; the flag is cleared after success or failure.
        if (state.value.isResettingInvite) return
        viewModelScope.launch {
            mutableState.update { it.copy(isResettingInvite = true) }
            groupRepository.resetInvite(groupId)
                .onSuccess { invite ->
                    showMessage(successText(R.string.group_reset_new_code, invite.code))
                }
                .onFailure { showMessage(it.toUiText()) }
            mutableState.update { it.copy(isResettingInvite = false) }
        }
    }

    private fun leave() {
        // The group is captured before the call, so the title in the message still resolves after
        // the group flow turns null.
        val group = state.value.group ?: return
        if (state.value.isLeaving) return
        viewModelScope.launch {
            // isLeaving is reset only on failure; on success it stays set, which keeps the
            // snapshot collector from emitting its own NavigateBack.
            mutableState.update { it.copy(isLeaving = true) }
            groupRepository.leaveGroup(groupId)
                .onSuccess {
                    mutableAction.tryEmit(
                        GroupAction.NavigateBack(
                            UiText { res ->
                                res.getString(R.string.group_left, res.groupTitle(group))
                            }.styled(MessageStyle.Success),
                        ),
                    )
                }
                .onFailure { error ->
                    mutableState.update { it.copy(isLeaving = false) }
                    // After a failure, the user stays on the screen and sees the error.
                    showMessage(error.toUiText())
                }
        }
    }

    private fun navigate(route: String) {
        // Navigation shares the action flow with messages, so the buffer and drop rules of
        // mutableAction apply to both.
        mutableAction.tryEmit(GroupAction.NavigateTo(route))
    }

    private fun showMessage(message: UiText) {
        // Messages are one-off actions and are never stored in state.
        mutableAction.tryEmit(GroupAction.ShowMessage(message))
    }
}
