/*
 * Runs the join screen for an invite code or link token. On creation it reads the stored profile
 * name once and looks up the invite; a found invite fills the state with the owner's name and the
 * suggested name, and a failed lookup emits a back-navigation carrying the error. The UI sends
 * events to handleEvent and collects state and action. Joining trims and checks the name, saves
 * it, then either sends a join request for a code or joins directly through a link, reporting
 * every outcome as a one-shot action.
 */
package valritix.pikcha.ui.screen.join

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.R
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.profile.ProfileRepository
import valritix.pikcha.ui.common.successText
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

// ViewModel da entrada por link/código: carrega o dono, deixa ajustar o nome
// e, ao entrar, salva o nome e segue o roteiro do alvo (link → vai ao
// grupo; código → pede a entrada). MVI direto: estado, ações e eventos.

class JoinViewModel(
    private val target: JoinTarget,
    private val groupRepository: GroupRepository,
    private val profileRepository: ProfileRepository
) : ViewModel() {

    private val mutableState = MutableStateFlow(
        JoinState(isLink = target is JoinTarget.Link)
    )
    val state: StateFlow<JoinState> = mutableState.asStateFlow()

    /**
     * tryEmit never suspends here: if a new action arrives before the collector has taken the
     * previous one, the older action is dropped. With no replay, an action emitted while nothing
     * collects is not kept for a later collector.
     */
    private val mutableAction = MutableSharedFlow<JoinAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val action: SharedFlow<JoinAction> = mutableAction.asSharedFlow()
        /**
         * A WeakReference keeps this ViewModel, which outlives configuration changes, from holding
         * an Activity in memory.
         */
        private var weakActivity: WeakReference<Activity?> = WeakReference(null)

    init {
        viewModelScope.launch {
                // first() takes one snapshot of the profile; a null profile or a null name gives
                // an empty string, so the name field starts blank.
                val suggestedName = profileRepository.profile.first()?.name.orEmpty()

                val result = when (val currentTarget = target) {
                    is JoinTarget.Code -> groupRepository.findInvite(currentTarget.code)
                    is JoinTarget.Link -> groupRepository.findLink(currentTarget.token)
                }

                // Only the success path changes state. The failure path relies on NavigateBack to
                // leave the screen.
                result.onSuccess { preview ->
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            ownerName = preview.ownerName,
                                name = suggestedName
                        )
                    }
                }.onFailure { error ->
                    // convite não encontrado: sai da tela de entrada com a mensagem do erro
                    mutableAction.tryEmit(JoinAction.NavigateBack(error.toUiText()))
                }
            }
    }

    fun setActivity(activity: Activity?) {
        weakActivity = WeakReference(activity)
    }

    /**
     * Name edits only update state. The other two events produce actions or start the join.
     */
    fun handleEvent(event: JoinEvent) {
        when (event) {
            is JoinEvent.OnNameChange -> mutableState.update { it.copy(name = event.name) }

            JoinEvent.OnNotMe -> {
                // não é esta pessoa: volta sem mensagem
                mutableAction.tryEmit(JoinAction.NavigateBack())
            }

            JoinEvent.OnJoin -> join()
        }
    }

    private fun join() {
        val current = state.value
        val trimmedName = current.name.trim()

        // For example, a name of "  " trims to "". The message is built with the owner's name as
        // its argument, and nothing is sent.
        if (trimmedName.isEmpty()) {
            mutableAction.tryEmit(JoinAction.ShowMessage(uiText(R.string.join_name_required, current.ownerName)))
            return
        }
        // viewModelScope launches on Main.immediate, so isSending is set before join returns. A
        // second tap then stops here instead of starting a duplicate send.
        if (current.isSending) return

            viewModelScope.launch {

            mutableState.update { it.copy(isSending = true) }

                // salva o nome; se falhar, não entra
                profileRepository.saveName(trimmedName).onFailure { error ->
                    mutableAction.tryEmit(JoinAction.ShowMessage(error.toUiText()))
                    // The flag is cleared before leaving early so the user can try again.
                    mutableState.update { it.copy(isSending = false) }
                    return@launch
                }

                when (val currentTarget = target) {
                    is JoinTarget.Code -> {
                        groupRepository.requestJoin(currentTarget.code).onSuccess {
                            // pedido enviado: volta à home com a confirmação
                            mutableAction.tryEmit(
                                JoinAction.NavigateTo("home", true, successText(R.string.join_sent))
                            )
                        }.onFailure { error ->
                            mutableAction.tryEmit(JoinAction.ShowMessage(error.toUiText()))
                        }
                    }

                    is JoinTarget.Link -> {
                        groupRepository.joinByLink(currentTarget.token).onSuccess { group ->
                            mutableAction.tryEmit(
                                JoinAction.OpenGroup(group.id, successText(R.string.join_link_done))
                            )
                        }.onFailure { error ->
                            mutableAction.tryEmit(JoinAction.ShowMessage(error.toUiText()))
                        }
                    }
                }
            // This is reached after both success and failure of the group call. On failure the
            // button re-enables; on success the action has already been emitted.
            mutableState.update { it.copy(isSending = false) }

        }
    }
}
