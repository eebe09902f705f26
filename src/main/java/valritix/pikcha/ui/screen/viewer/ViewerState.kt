/*
 * State of the viewer screen; by default it is loading, has no group or picture, and is not
 * saving.
 */
package valritix.pikcha.ui.screen.viewer

import valritix.pikcha.domain.group.model.Group
import valritix.pikcha.domain.group.model.Picture

data class ViewerState(
    val isLoading: Boolean   = true,
    val group: Group?        = null,
    val picture: Picture?    = null,
    val isSaving: Boolean    = false,
)
