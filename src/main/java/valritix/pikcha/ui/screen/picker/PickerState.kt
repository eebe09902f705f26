package valritix.pikcha.ui.screen.picker

import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.PictureEdit

/**
 * fineAngle is in [-45, 45). For example, rotation 140 rounds to 2 quarter turns, leaving -40.
 * With no edit it is 0.
 */
data class PickerState(
    val isLoading: Boolean = true,
    val isSending: Boolean = false,
    val group: Group? = null,
    val selectedUri: String? = null,
    val imageAspect: Float? = null,
    val edit: PictureEdit? = null,
    val isEdited: Boolean = false,
    val caption: String = "",
    val isCameraOpen: Boolean = false,
) {
    // остаток поворота сверх целых четвертей оборота
    val fineAngle: Float
        get() = edit?.let { it.rotation - quarterTurns(it.rotation) * 90f } ?: 0f
}

// число целых четвертей оборота в повороте (с округлением до ближайшей)
fun quarterTurns(rotation: Float): Int = Math.round(rotation / 90f)
