/*
 * Drives the invite screen. It keeps the state in step with the latest group and profile, and
 * turns clicks into one-off actions for the UI to carry out. The state is a StateFlow that is
 * always readable. Actions go through a SharedFlow that replays nothing, so each action reaches
 * only the collectors present when it is sent.
 */
package valritix.pikcha.ui.screen.invite

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.profile.ProfileRepository
import java.lang.ref.WeakReference
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class InviteViewModel(
    groupId: String,
    isNewGroup: Boolean,
    groupRepository: GroupRepository,
    profileRepository: ProfileRepository,
) : ViewModel() {

    /**
     * Until both repository flows have emitted once, this holds only the new-group flag, because
     * combine waits for a first value from each.
     */
    private val mutableState = MutableStateFlow(InviteState(isNewGroup = isNewGroup))
    val state = mutableState.asStateFlow()

    /**
     * With one extra slot and DROP_OLDEST, tryEmit never fails. A newer action replaces one still
     * waiting for a slow collector.
     */
    private val mutableAction = MutableSharedFlow<InviteAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val action = mutableAction.asSharedFlow()

    private var weakActivity: WeakReference<Activity?> = WeakReference(null)

    init {
        viewModelScope.launch {
            // Each emission from either flow rebuilds the whole state. A null profile gives an
            // empty name.
            combine(
                groupRepository.group(groupId),
                profileRepository.profile,
            ) { group, profile ->
                InviteState(
                    false,
                    group = group,
                    myName = profile?.name ?: "",
                    isNewGroup = isNewGroup,
                )
            }.collect { newState ->
                mutableState.value = newState
            }
        }
    }

    fun setActivity(activity: Activity?) {
        weakActivity = WeakReference(activity)
    }

    fun handleEvent(event: InviteEvent) {
        when (event) {
            InviteEvent.OnShareClick -> {
                // Share does nothing while no group has arrived.
                val group = state.value.group ?: return
                mutableAction.tryEmit(
                    InviteAction.ShareInvite(
                        group = group,
                        myName = state.value.myName
                    )
                )
            }

            // Both events lead to the same back navigation.
            InviteEvent.OnLaterClick,
            InviteEvent.OnBack -> {
                mutableAction.tryEmit(InviteAction.NavigateBack)
            }
        }
    }
}
