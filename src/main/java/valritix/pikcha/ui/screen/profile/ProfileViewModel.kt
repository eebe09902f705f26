/*
 * Holds the profile screen's state: it loads the stored profile once, tracks the edited name,
 * saves it and signs in with VK ID. The view sends ProfileEvent values to handleEvent, which
 * either updates state directly or starts a save or sign-in coroutine. Results reach the view as
 * ProfileAction values on the action flow, while state carries the loading, saving and signing-in
 * flags. Those flags also guard against starting a second save or sign-in while one is running.
 */
package valritix.pikcha.ui.screen.profile

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.R
import valritix.pikcha.data.vk.VkIdAuth
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.profile.ProfileRepository
import valritix.pikcha.ui.common.successText
import valritix.pikcha.ui.common.toUiText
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

/** Экран профиля: имя участника и вход через VK ID. */
class ProfileViewModel(
    private val profileRepository: ProfileRepository,
    private val groupRepository: GroupRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(
        ProfileState(canSignInWithVk = profileRepository.canSignInWithVk)
    )
    val state: StateFlow<ProfileState> = _state.asStateFlow()

    /**
     * One extra buffer slot with DROP_OLDEST lets tryEmit succeed without suspending. A newer
     * action replaces one that has not been read yet, and with no collector an action is lost
     * because there is no replay.
     */
    private val _action = MutableSharedFlow<ProfileAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val action: SharedFlow<ProfileAction> = _action.asSharedFlow()

    private var weakActivity: WeakReference<Activity?> = WeakReference(null)

    /** Последнее сохранённое имя — подставляется, если поле ввода пустое. */
    private var savedName: String = ""

    /**
     * Only the first profile emission is taken; a null profile gives an empty name and vkLinked
     * false.
     */
    init {
        viewModelScope.launch {
            val profile = profileRepository.profile.first()
            savedName = profile?.name ?: ""
            _state.update {
                it.copy(isLoading = false, name = savedName, vkLinked = profile?.vkLinked == true)
            }
        }
    }

    /**
     * The activity is kept weakly so the view model does not keep it from being garbage-collected.
     */
    fun setActivity(activity: Activity?) {
        weakActivity = WeakReference(activity)
    }

    fun handleEvent(event: ProfileEvent) {
        when (event) {
            is ProfileEvent.OnNameChange -> _state.update { it.copy(name = event.name) }
            ProfileEvent.OnSaveClick -> save()
            ProfileEvent.OnVkSignInClick -> signInWithVk()
            ProfileEvent.OnBack -> _action.tryEmit(ProfileAction.NavigateBack())
        }
    }

    private fun save() {
        // Blank input falls back to the last saved name: with savedName "Max", typing "  " saves
        // "Max".
        val name = state.value.name.trim().ifEmpty { savedName }
        if (state.value.isSaving) return
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true) }

            profileRepository.saveName(name).onSuccess {
                _action.tryEmit(
                    ProfileAction.NavigateBack(successText(R.string.profile_saved))
                )
            }.onFailure { e ->
                _action.tryEmit(ProfileAction.ShowMessage(e.toUiText()))
            }

            // The flag is reset after both success and failure, so a later save can start.
            _state.update { it.copy(isSaving = false) }
        }
    }

    /**
     * Вход через VK ID: полученный токен передаётся в репозиторий профиля,
     * после успеха обновляются группы и имя из профиля.
     */
    private fun signInWithVk() {
        if (state.value.isSigningInWithVk) return
        viewModelScope.launch {
            _state.update { it.copy(isSigningInWithVk = true) }

            // If the token fetch fails, signInWithVk is skipped. mapCatching with getOrThrow turns
            // a repository failure into a failure of the same chain.
            VkIdAuth.accessToken()
                .mapCatching { profileRepository.signInWithVk(it).getOrThrow() }
                .onSuccess {
                    // После входа обновляются группы.
                    groupRepository.refresh()
                    // The profile is read again after sign-in, so savedName and the field take the
                    // profile's current name and any unsaved edit is discarded.
                    val profile = profileRepository.profile.first()
                    savedName = profile?.name ?: ""
                    _state.update { it.copy(name = savedName, vkLinked = true) }
                    _action.tryEmit(
                        ProfileAction.ShowMessage(successText(R.string.profile_vk_signed_in))
                    )
                }.onFailure { e ->
                    // Отмена диалога пользователем — это не ошибка.
                    if (e !is VkIdAuth.Canceled) _action.tryEmit(ProfileAction.ShowMessage(e.toUiText()))
                }

            _state.update { it.copy(isSigningInWithVk = false) }
        }
    }
}
