/*
 * Defaults describe the screen before the first repository emission: loading, no group, no
 * pictures.
 */
package valritix.pikcha.ui.screen.history

import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.Picture

data class HistoryState(
    val isLoading: Boolean = true,
    val group: Group? = null,
    val pictures: List<Picture> = emptyList(),
)
