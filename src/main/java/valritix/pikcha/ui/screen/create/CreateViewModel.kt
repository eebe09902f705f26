/*
 * Holds the create-group screen's state and turns UI events into state changes or one-off actions.
 * State goes out through a StateFlow, and navigation and messages go out through a SharedFlow.
 * When built, it follows the profile flow to keep myName current. Creating a group sets isLoading,
 * calls the repository, and then emits either the invite route or a message before clearing
 * isLoading.
 */
package valritix.pikcha.ui.screen.create

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.profile.ProfileRepository
import valritix.pikcha.ui.common.toUiText
import valritix.pikcha.ui.navigation.Routes
import java.lang.ref.WeakReference
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CreateViewModel(
    private val groupRepository: GroupRepository,
    profileRepository: ProfileRepository,
) : ViewModel() {

    private val mutableState = MutableStateFlow(CreateState())
    val state: StateFlow<CreateState> = mutableState.asStateFlow()

    /**
     * With one buffer slot and DROP_OLDEST, tryEmit never suspends and always returns true.
     * Because replay is zero, an action emitted while nothing collects is not kept.
     */
    private val mutableAction = MutableSharedFlow<CreateAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val action: SharedFlow<CreateAction> = mutableAction.asSharedFlow()

    /***********************************************************************************************
     * Activity
     **********************************************************************************************/

    private var weakActivity: WeakReference<Activity> = WeakReference(null)

    fun setActivity(activity: Activity?) {
        weakActivity = WeakReference(activity)
    }

    /***********************************************************************************************
     * Functions
     **********************************************************************************************/

    init {
        viewModelScope.launch {
            // A null profile leaves myName empty.
            profileRepository.profile.collect { profile ->
                mutableState.update { state ->
                    state.copy(myName = profile?.name ?: "")
                }
            }
        }
    }

    fun handleEvent(event: CreateEvent) {
        when (event) {
            is CreateEvent.OnNameChange ->
                mutableState.update { state ->
                    state.copy(name = event.name)
                }

            is CreateEvent.OnCreateClick -> create()

            is CreateEvent.OnHaveCodeClick ->
                mutableAction.tryEmit(CreateAction.NavigateTo("code"))

            is CreateEvent.OnBack ->
                mutableAction.tryEmit(CreateAction.NavigateBack)
        }
    }

    private fun create() {
        // Ignores repeated create clicks while a request is running.
        if (state.value.isLoading) return
        viewModelScope.launch {
            mutableState.update { state ->
                state.copy(isLoading = true)
            }

            // The name is passed to the repository as it stands in state, with no check here.
            val result = groupRepository.createGroup(state.value.name)

            if (result.isSuccess) {
                // A successful result holds the new group, whose id builds the invite route. For
                // example, id 42 gives Routes.invite(42, isNew = true).
                val group = result.getOrThrow()
                // replace removes this screen, so going back from the invite screen skips
                // it.
                mutableAction.tryEmit(CreateAction.NavigateTo(
                    route = Routes.invite(group.id, isNew = true),
                    replace = true,
                ))
            }

            // This is reached only on failure, when the exception becomes UI text for a message.
            result.exceptionOrNull()?.let { error ->
                mutableAction.tryEmit(CreateAction.ShowMessage(error.toUiText()))
            }

            // Runs after both outcomes, so the screen leaves its loading state whether or not
            // creation succeeded.
            mutableState.update { state ->
                state.copy(isLoading = false)
            }
        }
    }
}
