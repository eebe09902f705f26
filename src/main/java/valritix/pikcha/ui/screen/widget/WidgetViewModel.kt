/*
 * Builds one group's widget screen by combining the group, the widget bindings and the group's
 * stored style into a single state flow, and turns user events into one-shot actions on a separate
 * shared flow. Style edits update the state at once and are then saved through the style
 * repository, whose flow feeds back into the same combine. Installing takes two steps: the install
 * click arms a flag and emits a pin request, and the screen is left with a success message only
 * once the bindings show the widget for this group.
 */
package valritix.pikcha.ui.screen.widget

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import valritix.pikcha.R
import valritix.pikcha.domain.group.repo.GroupRepository
import valritix.pikcha.domain.widget.WidgetBindingRepository
import valritix.pikcha.domain.widget.WidgetStyle
import valritix.pikcha.domain.widget.WidgetStyleRepository
import valritix.pikcha.ui.common.successText
import valritix.pikcha.ui.common.uiText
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

class WidgetViewModel(
    private val groupId: String,
    groupRepository: GroupRepository,
    widgetBindingRepository: WidgetBindingRepository,
    private val widgetStyleRepository: WidgetStyleRepository,
) : ViewModel() {

    private val mutableState = MutableStateFlow(WidgetState())
    val state: StateFlow<WidgetState> = mutableState.asStateFlow()

    /**
     * One buffered slot with DROP_OLDEST means tryEmit never suspends or fails; an action not yet
     * collected is replaced by the next one.
     */
    private val mutableAction = MutableSharedFlow<WidgetAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val action: SharedFlow<WidgetAction> = mutableAction.asSharedFlow()

    /**
     * Held weakly so the view model does not keep a destroyed activity reachable.
     */
    private var weakActivity: WeakReference<Activity?> = WeakReference(null)

    // Set when a pin was requested, so the install is announced (NavigateBack) only when the
    // widget for this group appears after that request, not for one that was already placed.
    private var pinRequested = false

    fun setActivity(activity: Activity?) {
        weakActivity = WeakReference(activity)
    }

    init {
        viewModelScope.launch {
            combine(
                groupRepository.group(groupId),
                widgetBindingRepository.bindings,
                widgetStyleRepository.style(groupId),
            ) { group, bindings, style ->
                val installed = bindings.values.contains(groupId)
                Triple(group, installed, style)
            }
                .collect { (group, isOnWidget, style) ->
                    val justPlaced = pinRequested && isOnWidget && !state.value.isOnWidget
                    mutableState.update {
                        it.copy(isLoading = false, group = group, isOnWidget = isOnWidget, style = style)
                    }
                    if (justPlaced) {
                        mutableAction.tryEmit(
                            WidgetAction.NavigateBack(successText(R.string.widget_installed)),
                        )
                    }
                }
        }
    }

    /**
     * Corner radius is clamped to 0..WidgetStyle.MAX_CORNER_RADIUS, so -5 becomes 0 and 55 becomes 40.
     */
    fun handleEvent(event: WidgetEvent) {
        when (event) {
            WidgetEvent.OnInstallClick -> {
                // Set before the request so a binding that arrives in response counts as a new
                // placement.
                pinRequested = true
                mutableAction.tryEmit(WidgetAction.RequestPinWidget(groupId))
            }

            WidgetEvent.OnPinUnsupported -> {
                // Cleared so a placement seen later is not announced as the result of this
                // request.
                pinRequested = false
                mutableAction.tryEmit(WidgetAction.ShowMessage(uiText(R.string.widget_unsupported)))
            }

            is WidgetEvent.OnCaptionToggle ->
                updateStyle { it.copy(showCaption = event.show) }

            is WidgetEvent.OnFrameSelect ->
                updateStyle { it.copy(frameColor = event.color) }

            is WidgetEvent.OnCornerRadiusChange ->
                updateStyle { it.copy(cornerRadiusDp = event.radiusDp.coerceIn(0, WidgetStyle.MAX_CORNER_RADIUS)) }

            WidgetEvent.OnBack ->
                mutableAction.tryEmit(WidgetAction.NavigateBack())
        }
    }

    // Applies the transformed style to the state and persists it; unchanged styles are skipped.
    private fun updateStyle(transform: (WidgetStyle) -> WidgetStyle) {
        val updated = transform(state.value.style)
        // Choosing the frame color already selected returns here, so the state is not updated and
        // nothing is saved.
        if (updated == state.value.style) return
        mutableState.update { it.copy(style = updated) }
        // The save runs in the background after the state update; if the style flow re-emits the
        // saved value, it passes through the combine again.
        viewModelScope.launch { widgetStyleRepository.save(groupId, updated) }
    }
}
