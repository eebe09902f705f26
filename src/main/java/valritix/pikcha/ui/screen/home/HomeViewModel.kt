package valritix.pikcha.ui.screen.home

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.R
import valritix.pikcha.domain.group.PictureUploader
import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.GroupStatus
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.profile.ProfileRepository
import valritix.pikcha.domain.widget.WidgetBindingRepository
import valritix.pikcha.ui.common.MessageStyle
import valritix.pikcha.ui.common.UiText
import valritix.pikcha.ui.common.groupTitle
import valritix.pikcha.ui.common.styled
import valritix.pikcha.ui.common.toUiText
import valritix.pikcha.ui.common.uiText
import valritix.pikcha.ui.common.withErrorCode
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
 * Coordinates the Home screen.
 *
 * It folds the group list, the profile name, the groups bound to a widget,
 * the groups with an upload in progress and the repository's offline state
 * into a single [HomeState] for the UI. Transient one-shots (navigation,
 * messages) travel on [action]; navigation goes via a route-keyed
 * [HomeAction.NavigateTo].
 */
class HomeViewModel(
    private val groupRepository: GroupRepository,
    profileRepository: ProfileRepository,
    widgetBindingRepository: WidgetBindingRepository,
    uploader: PictureUploader,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeState())
    val state: StateFlow<HomeState> = _state.asStateFlow()

    // One buffer slot so tryEmit does not fail while a collector is busy;
    // on overflow the oldest pending action is dropped.
    private val _action = MutableSharedFlow<HomeAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val action: SharedFlow<HomeAction> = _action.asSharedFlow()

    private var weakActivity: WeakReference<Activity?> = WeakReference(null)

    init {
        // Fold the reactive inputs into the derived portion of the state.
        viewModelScope.launch {
            // combine emits only after all three flows have produced a value, so isLoading stays
            // true until then. A missing profile or a null name gives an empty myName.
            combine(
                groupRepository.groups,
                profileRepository.profile,
                widgetBindingRepository.bindings,
            ) { groups, profile, bindings ->
                Triple(groups, profile?.name.orEmpty(), bindings.values.toSet())
            }.collect { (groups, myName, onWidget) ->
                // A Pending group turning Active means the join request was approved.
                notifyApproved(previous = state.value.groups, current = groups)
                // notifyApproved must run before this update, because it reads the previous groups
                // from state.value. Once this update runs, the previous and current lists are the
                // same, and no approval would ever be announced.
                _state.update {
                    it.copy(isLoading = false, groups = groups, myName = myName, groupsOnWidget = onWidget)
                }
            }
        }
        viewModelScope.launch {
            // Each collector copies only its own fields inside update, so this loop and the groups
            // loop never overwrite each other's values.
            combine(uploader.uploading, groupRepository.isOffline) { uploading, offline ->
                uploading to offline
            }.collect { (uploading, offline) ->
                _state.update { it.copy(uploadingGroups = uploading, isOffline = offline) }
            }
        }
    }

    /**
     * Stash the current activity reference.
     */
    fun setActivity(activity: Activity?) {
        // The reference is held weakly so that this ViewModel, which outlives configuration
        // changes, does not keep a destroyed Activity alive.
        weakActivity = WeakReference(activity)
    }

    /**
     * Single entry point for UI events.
     */
    fun handleEvent(event: HomeEvent) {
        when (event) {
            HomeEvent.OnProfileClick -> navigate("profile")
            HomeEvent.OnRefresh -> refresh()
            HomeEvent.OnMenuToggle -> _state.update { it.copy(isMenuOpen = !it.isMenuOpen) }
            HomeEvent.OnTermsClick, HomeEvent.OnPrivacyClick -> {
                _state.update { it.copy(isMenuOpen = false) }
                // With one buffer slot and DROP_OLDEST, tryEmit never fails here, but an unread
                // earlier action can be replaced.
                _action.tryEmit(HomeAction.ShowMessage(uiText(R.string.home_link_unavailable)))
            }
            HomeEvent.OnCreateClick -> navigate("create")
            HomeEvent.OnInviteFriendClick -> createAndShare()
            is HomeEvent.OnGroupClick -> navigate(Routes.group(event.groupId))
            is HomeEvent.OnChangePictureClick -> navigate(Routes.picker(event.groupId))
            is HomeEvent.OnPlaceWidgetClick -> navigate(Routes.widget(event.groupId))
            is HomeEvent.OnCancelRequestClick -> cancelRequest(event.groupId)
        }
    }

    private fun refresh() {
        // This check skips taps while a refresh is already running. The flag itself is set inside
        // the launched coroutine.
        if (state.value.isRefreshing) return
        viewModelScope.launch {
            _state.update { it.copy(isRefreshing = true) }
            // The failure message carries the error code.
            groupRepository.refresh().onFailure { err ->
                _action.tryEmit(HomeAction.ShowMessage(uiText(R.string.refresh_failed).withErrorCode(err)))
            }
            // onFailure does not return early, so the flag is cleared after both success and
            // failure.
            _state.update { it.copy(isRefreshing = false) }
        }
    }

    /**
     * Withdraw a pending join request.
     *
     * A repeat tap that lands while the cancellation for the same group is
     * still in flight is ignored.
     */
    private fun cancelRequest(groupId: String) {
        // The lock is kept per group id, so requests for different groups can be cancelled at the
        // same time.
        if (groupId in state.value.cancellingGroups) return
        viewModelScope.launch {
            _state.update { it.copy(cancellingGroups = it.cancellingGroups + groupId) }
            groupRepository.cancelJoinRequest(groupId)
                .onSuccess { _action.tryEmit(HomeAction.ShowMessage(uiText(R.string.home_request_cancelled))) }
                .onFailure { err -> _action.tryEmit(HomeAction.ShowMessage(err.toUiText())) }
            // Always unlock: on success the row may already be gone, on failure
            // the user should be able to try again.
            _state.update { it.copy(cancellingGroups = it.cancellingGroups - groupId) }
        }
    }

    /**
     * Create a group and ask the UI to share its invite.
     */
    private fun createAndShare() {
        // Only one group is created at a time. Further invite taps are ignored until the current
        // attempt finishes.
        if (state.value.isCreatingGroup) return
        viewModelScope.launch {
            _state.update { it.copy(isCreatingGroup = true) }
            groupRepository.createGroup("")
                .onSuccess { group ->
                    navigate(Routes.waiting(group.id, share = true))
                }
                .onFailure { err -> _action.tryEmit(HomeAction.ShowMessage(err.toUiText())) }
            _state.update { it.copy(isCreatingGroup = false) }
        }
    }

    private fun navigate(route: String) {
        _action.tryEmit(HomeAction.NavigateTo(route))
    }

    /**
     * Announce the first group that moved from Pending to Active.
     *
     * It diffs two snapshots and emits at most one message.
     */
    private fun notifyApproved(previous: List<Group>, current: List<Group>) {
        // Only ids seen as Pending in the previous snapshot count. A group that first appears
        // already Active is not announced.
        val wasPending = previous
            .filter { it.status == GroupStatus.Pending }
            .map { it.id }
            .toSet()
        // When several groups are approved in one update, only the first in current order gets a
        // message.
        val approved = current.firstOrNull {
            it.id in wasPending && it.status == GroupStatus.Active
        } ?: return

        // The title is resolved against Resources when the message is shown.
        val message = UiText { resources ->
            resources.getString(R.string.home_approved, resources.groupTitle(approved))
        }
        _action.tryEmit(HomeAction.ShowMessage(message.styled(MessageStyle.Success)))
    }
}
