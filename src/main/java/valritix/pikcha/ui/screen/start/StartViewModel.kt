/*
 * Runs the start screen, where the user either enters a name or signs in with VK before going
 * home. Screen state lives in a StateFlow seeded with the stored profile name, while one-off
 * navigation and messages go out through a separate shared flow. Screen events enter through
 * handleEvent, and each path sets a busy flag, calls a repository, emits an action and then clears
 * the flag.
 */
package valritix.pikcha.ui.screen.start

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.R
import valritix.pikcha.data.vk.VkIdAuth
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.profile.ProfileRepository
import valritix.pikcha.ui.common.toUiText
import valritix.pikcha.ui.common.uiText
import java.lang.ref.WeakReference
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StartViewModel(
    private val profileRepository: ProfileRepository,
    private val groupRepository: GroupRepository,
) : ViewModel() {

    private val mutableState = MutableStateFlow(
        StartState(
            canSignInWithVk = profileRepository.canSignInWithVk,
        ),
    )
    val state: StateFlow<StartState> = mutableState.asStateFlow()

    /**
     * With no replay, a later collector never sees old actions; the one-slot buffer with
     * DROP_OLDEST lets tryEmit always succeed, so if two actions arrive before collection only the
     * newer one is kept.
     */
    private val mutableAction = MutableSharedFlow<StartAction>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val action: SharedFlow<StartAction> = mutableAction.asSharedFlow()

    /**
     * Held weakly so this ViewModel, which can outlive its Activity, does not keep a destroyed
     * Activity in memory.
     */
    private var weakActivity = WeakReference<Activity?>(null)

    init {
        viewModelScope.launch {
            // first() reads the profile only once, so later profile updates never overwrite what
            // the user is typing; a null profile gives an empty name.
            val profile = profileRepository.profile.first()
            mutableState.update { it.copy(name = profile?.name.orEmpty()) }
        }
    }

    fun setActivity(activity: Activity?) {
        weakActivity = WeakReference(activity)
    }

    fun handleEvent(event: StartEvent) {
        when (event) {
            is StartEvent.OnNameChange -> {
                mutableState.update { it.copy(name = event.name) }
            }
            StartEvent.OnContinueClick -> saveName()
            StartEvent.OnVkSignInClick -> signInWithVk()
        }
    }

    private fun signInWithVk() {
        // Ignores repeated taps while a VK sign-in or a name save is already running.
        if (state.value.isSigningInWithVk || state.value.isLoading) return

        viewModelScope.launch {
            mutableState.update { it.copy(isSigningInWithVk = true) }
            // mapCatching turns a failed signInWithVk result into a thrown error, so token and
            // repository failures both reach the single onFailure below.
            val signInResult = VkIdAuth.accessToken().mapCatching { token ->
                profileRepository.signInWithVk(token).getOrThrow()
            }
            signInResult
                .onSuccess {
                    // Groups are refreshed before the home navigation is emitted.
                    groupRepository.refresh()
                    mutableAction.tryEmit(StartAction.NavigateTo("home", clearStack = true))
                }
                .onFailure { throwable ->
                    // A cancelled VK sign-in is not reported to the user
                    if (throwable !is VkIdAuth.Canceled) {
                        mutableAction.tryEmit(StartAction.ShowMessage(throwable.toUiText()))
                    }
                }
            // Runs after either branch, so the busy flag is cleared on success and on failure
            // alike.
            mutableState.update { it.copy(isSigningInWithVk = false) }
        }
    }

    private fun saveName() {
        // Trimming makes a name like "   " empty, so it shows the required-name message instead of
        // being saved.
        val enteredName = state.value.name.trim()
        if (enteredName.isEmpty()) {
            mutableAction.tryEmit(StartAction.ShowMessage(uiText(R.string.start_name_required)))
            return
        }

        // Checked after validation, so an empty name still shows its message while a save is
        // running.
        if (state.value.isLoading) return
        viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true) }
            profileRepository.saveName(enteredName)
                .onSuccess {
                    mutableAction.tryEmit(StartAction.NavigateTo("home", clearStack = true))
                }
                .onFailure { throwable ->
                    mutableAction.tryEmit(StartAction.ShowMessage(throwable.toUiText()))
                }
            mutableState.update { it.copy(isLoading = false) }
        }
    }
}
