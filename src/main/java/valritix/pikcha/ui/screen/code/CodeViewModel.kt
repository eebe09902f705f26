/*
 * Drives the invite-code screen by turning UI events into state and one-shot actions. Typed or
 * pasted text is normalized into the code field. Submit checks the code, then looks up the invite
 * through the group repository. It then emits either navigation to the join route or a message.
 * The UI observes state as a StateFlow and reads actions from a SharedFlow.
 */
package valritix.pikcha.ui.screen.code

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.R
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.ui.common.toUiText
import valritix.pikcha.ui.common.uiText
import valritix.pikcha.ui.navigation.Routes
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Le Compose la UI lo que debe mostrar y le exponemos las acciones que se pueden ejecutar
class CodeViewModel(private val groupRepository: GroupRepository) : ViewModel() {

    private val mutableState = MutableStateFlow(CodeState())
    val state: StateFlow<CodeState> = mutableState.asStateFlow()

    /**
     * With one extra slot and DROP_OLDEST, tryEmit never suspends or fails, and a slow collector
     * gets only the newest pending action.
     */
    private val mutableAction = MutableSharedFlow<CodeAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val action: SharedFlow<CodeAction> = mutableAction.asSharedFlow()


    /**
     * Held weakly so the view model does not keep a destroyed Activity in memory.
     */
    private var weakActivity: WeakReference<Activity?> = WeakReference(null)

    fun setActivity(activity: Activity?) {
        weakActivity = WeakReference(activity)
    }

    // This function receives and interpret what the UI said from CodeEvent.kt
    fun handleEvent(event: CodeEvent) {
        when (event) {
            is CodeEvent.OnCodeChange -> {


                // Each change stores the normalized text, for example "ab12 cd34x" becomes
                // "AB12-CD34".
                mutableState.update {
                    it.copy(
                        code = formatInput(event.code),
                    )
                }
            }

            is CodeEvent.OnPaste -> mutableState.update {
                // A null clipboard becomes an empty string, which clears the code.
                it.copy(
                    code = formatInput(event.clipboardText.orEmpty()),
                )
            }

            CodeEvent.OnSubmit -> submit()
            CodeEvent.OnBack -> mutableAction.tryEmit(CodeAction.NavigateBack)
        }
    }

    // This is for validate the code and look up the matching invite
    private fun submit() {
        // The hyphen is not counted, so "AB12-CD34" is complete. This check runs before the
        // loading check, so a short code still gets a message during a lookup.
        if (!state.value.isComplete) {
            mutableAction.tryEmit(CodeAction.ShowMessage(uiText(R.string.code_too_short)))
            return
        }

        // Ignores repeated submits while a lookup is running.
        if (state.value.isLoading) return

        viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true) }
            val code = state.value.code

            // On success, navigation uses the code from the returned preview, not the typed text.
            groupRepository.findInvite(code)
                .onSuccess { preview ->
                    mutableAction.tryEmit(CodeAction.NavigateTo(Routes.join(preview.code)))
                }
                .onFailure { error ->
                    mutableAction.tryEmit(CodeAction.ShowMessage(error.toUiText()))
                }

            mutableState.update { it.copy(isLoading = false) }
        }
    }

    // Normalizes the user's input into the XXXX-XXXX display format
    private fun formatInput(raw: String): String {
        // Dropping every non-alphanumeric character, including an earlier hyphen, makes
        // reformatting stable: "AB12-CD34" stays "AB12-CD34".
        val normalized = raw
            .uppercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
            .take(CodeState.CODE_LENGTH)



        // The hyphen appears only once a fifth character exists, so "ABCD" stays as is and "ABCDE"
        // becomes "ABCD-E".
        return if (normalized.length > 4) {
            "${normalized.take(4)}-${normalized.drop(4)}"
        } else {
            normalized
        }
    }
}
